/*
 * Renders a string as a black QR code bitmap with ZXing, encoding its characters as UTF-8.
 */
package com.obvetro.mythcall.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * 二维码工具类
 */

public final class QrCodeUtil {

	private static final int BLACK_COLOR = 0xff000000;

	public static Bitmap createQrCode(String url, int size) throws WriterException {
		Bitmap bitmap;
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		MultiFormatWriter writer = new MultiFormatWriter();

		BitMatrix matrix;

		matrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints);

		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		// Every entry starts at 0, which is fully transparent in ARGB_8888, so only set modules
		// are painted and the background stays transparent.
		int[] pixels = new int[matrixWidth * matrixHeight];

		for (int y = 0; y < matrixHeight; y++) {
			// Pixels are indexed row by row: in a 200-pixel-wide matrix, point (5, 2) lands at
			// 2*200+5 = 405.
			int offset = y * matrixWidth;
			for (int x = 0; x < matrixWidth; x++) {
				if (matrix.get(x, y))
					pixels[offset + x] = BLACK_COLOR;
			}
		}
		// The bitmap is sized from the matrix rather than from size, so it matches whatever
		// dimensions the writer produced.
		bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

		return bitmap;
	}

}
