/*
 * Keeps the activity passed to setContext so static calls can reach its window; setKeepScreenOn
 * does nothing until setContext has been called.
 */
package com.solrano.game.cocos2dx;

import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Lua_SDK {
	public static Cocos2dxActivity context;
	/**
	 * Lua function handle for the error-report picture. -1 means none.
	 */
	public static int openGallaryCallBack = -1;

	public static void setContext(Cocos2dxActivity activity) {
		context = activity;
	}

	public static void setKeepScreenOn(final boolean keepScreenOn) {
		// Reads the field once, so the Runnable uses the same activity even if setContext changes
		// it in the meantime.
		final Cocos2dxActivity activity = context;
		if (activity == null) {
			return;
		}
		// Window flags are changed on the UI thread, so from another thread the change is queued
		// and happens after this method returns.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (keepScreenOn) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
}
