/*
 * Shrinks an image in two decodes: the first reads only the size, which picks a power-of-two
 * sample size, and the second decodes the pixels at that reduced size, which are then saved as a
 * JPEG.
 */
package com.solrano.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	private static final int MAX_SIDE = 800;

	/**
	 * Decodes the image at srcPath scaled down by a power of two until its longer side is at most
	 * 800 pixels, and writes it as a JPEG to dstPath. Nothing is written when it can't be decoded.
	 */
	public static void compressImageFromFile(String srcPath, String dstPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is
		// built; if the file can't be read, both are -1, so sampleSize stays 1 and the second
		// decode returns null.
		BitmapFactory.decodeFile(srcPath, opts);
		int sampleSize = 1;
		// Example: for 1600x1200, 1600/1 is over 800, then 1600/2 is 800, which stops the loop, so
		// sampleSize is 2 and the result is 800x600.
		while (Math.max(opts.outWidth, opts.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
		if (bitmap == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(dstPath)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the write failed, so the pixel memory is freed on every path
			// after a successful decode.
			bitmap.recycle();
		}
	}
}
