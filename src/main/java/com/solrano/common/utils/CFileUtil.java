/*
 * One shared Random; nextInt(900000) plus 100000 spans 100000 to 999999, so the result always has
 * six digits.
 */
package com.solrano.common.utils;

import java.util.Random;

public class CFileUtil {
	private static final Random RANDOM = new Random();

	/** A random six-digit number, for file names. */
	public static String getRandNum() {
		return String.valueOf(100000 + RANDOM.nextInt(900000));
	}
}
