/*
 * Converts a Bitmap into ESC/POS bit-image data. The image is printed as horizontal bands 24 dots
 * tall, each made of one ESC * command, its column bytes and a line feed.
 */
package com.velvefen.customer.btprint;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图片转为ESC/POS 24点双密度位图打印数据
 */
public class PicFromPrintUtils {

	public static byte[] draw2PxPoint(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		// Rounds up, so a 50-pixel-high image needs (50+23)/24 = 3 bands, with the last one padded
		// with white. Each band costs 5 header bytes, 3 bytes per column and 1 line feed, plus 3
		// bytes overall for ESC 3 0.
		int bands = (height + 23) / 24;
		byte[] data = new byte[3 + bands * (6 + width * 3)];
		int k = 0;
		// 行间距设为0
		data[k++] = 0x1B;
		data[k++] = 0x33;
		data[k++] = 0x00;
		for (int band = 0; band < bands; band++) {
			// ESC * 33 nL nH：24点双密度
			data[k++] = 0x1B;
			data[k++] = 0x2A;
			data[k++] = 33;
			// Width is split into low and high bytes: a width of 384 gives nL 128 and nH 1.
			data[k++] = (byte) (width % 256);
			data[k++] = (byte) (width / 256);
			for (int x = 0; x < width; x++) {
				for (int m = 0; m < 3; m++) {
					int b = 0;
					for (int n = 0; n < 8; n++) {
						int y = band * 24 + m * 8 + n;
						// Each of a column's 3 bytes holds 8 vertical dots, with the top dot in
						// the highest bit. Rows below the bitmap are 0, which prints white.
						b = (b << 1) | (y < height && isBlack(bmp.getPixel(x, y)) ? 1 : 0);
					}
					data[k++] = (byte) b;
				}
			}
			data[k++] = 10;
		}
		return data;
	}

	// 灰度小于128且不透明的点打印为黑点
	private static boolean isBlack(int pixel) {
		// Luma weights: pure red gives 76, which prints black, and white gives 255.
		int gray = (int) (Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114);
		return Color.alpha(pixel) > 127 && gray < 128;
	}
}
