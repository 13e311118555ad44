/*
 * Stores the Context given to setContext in a static field, replacing any earlier one.
 */
package com.solrano.game.cocos2dx;

import android.content.Context;

public class AudioHelper {
	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}
}
