package com.qq.gdt.action;

import android.util.Log;

/** Stand-in for the Tencent ad action SDK: records nothing, only logs the action's name. */
public class GDTAction {
	public static void logAction(String actionType) {
		Log.d("GDTAction", actionType);
	}
}
