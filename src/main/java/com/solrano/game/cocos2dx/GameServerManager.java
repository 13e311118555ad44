/*
 * The handles are static, so every caller shares them and setting one replaces the earlier handle.
 */
package com.solrano.game.cocos2dx;

public class GameServerManager {
	/**
	 * Lua function handles for the bank payment result and the picked photo. 0 means none.
	 */
	public static int mBankPayCallBack = 0;
	public static int mPickPhotoCallBack = 0;
}
