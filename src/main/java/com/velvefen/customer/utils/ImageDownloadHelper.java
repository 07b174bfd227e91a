/*
 * Downloads an image URL on a new background thread into the public Pictures directory. It then
 * reports success with the saved path, or a failure message, in a toast posted to the main thread.
 */
package com.velvefen.customer.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageDownloadHelper {
    private Context mContext;
    private String mUrl;

    public ImageDownloadHelper(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public void startDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String hint;
                try {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    dir.mkdirs();
                    String name = Uri.parse(mUrl).getLastPathSegment();
                    // The millisecond prefix keeps repeated downloads of the same name from
                    // overwriting each other, so a URL ending in logo.png saves as a file whose
                    // name ends in _logo.png.
                    File file = new File(dir, System.currentTimeMillis() + "_" + name);
                    // Try-with-resources closes both streams even when the copy throws. An HTTP
                    // error such as 404 makes openStream throw, which lands in the catch.
                    try (InputStream is = new URL(mUrl).openStream();
                            OutputStream os = new FileOutputStream(file)) {
                        byte[] bs = new byte[1024];
                        int len;
                        while ((len = is.read(bs)) != -1) {
                            os.write(bs, 0, len);
                        }
                    }
                    hint = "图片已保存至" + file.getAbsolutePath();
                } catch (Exception e) {
                    // Any exception from parsing, connecting or writing gives the same failure
                    // message.
                    hint = "图片保存失败";
                }
                final String toast = hint;
                // A toast needs a thread with a Looper, so showing it is posted to the main looper
                // rather than done on the download thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }
}
