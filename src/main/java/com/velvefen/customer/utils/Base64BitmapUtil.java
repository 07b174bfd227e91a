/*
 * Converts bitmaps to Base64 text and back, so an image can travel as a string. Encoding always
 * produces JPEG bytes, so a round trip loses any transparency and applies JPEG compression.
 */
package com.velvefen.customer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64BitmapUtil {
    /**
     * Encodes the bitmap as JPEG and returns it as a Base64 string, or null if the bitmap is null.
     */
    public static String bitmapToBase64(Bitmap pBitmap) {
        String bitmapStr = null;
        if(null != pBitmap){
            ByteArrayOutputStream baos = null;
            try{
                baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG setting.
                pBitmap.compress(Bitmap.CompressFormat.JPEG, 100,baos);
                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // written bytes.
                baos.close();
                byte[] byteArray = baos.toByteArray();
                // Base64.DEFAULT breaks the output into lines, so the string contains newline
                // characters.
                bitmapStr = Base64.encodeToString(byteArray,Base64.DEFAULT);
            }catch (IOException pE){
                pE.printStackTrace();
            }finally {
                if(null != baos){
                    try{
                        baos.flush();
                        baos.close();
                    }catch (IOException pE){
                        pE.printStackTrace();
                    }
                }
            }
        }

        return bitmapStr;
    }

    /**
     * Decodes a Base64 string into a bitmap.
     */
    public static Bitmap base64ToBitmap(String pBase64) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] bytes = Base64.decode(pBase64, Base64.DEFAULT);
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
