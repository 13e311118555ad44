/*
 * Passes both paths straight to ImageUtil.compressImageFromFile, which does all the work.
 */
package com.solrano.sqlt.util;

import com.solrano.common.utils.ImageUtil;

public class MyImageUtil {
	public static void compressImageFromFile(String srcPath, String dstPath) {
		ImageUtil.compressImageFromFile(srcPath, dstPath);
	}
}
