/*
 * Runs a payment request on a background thread and posts its raw result string to a main-thread
 * Handler, which reads the status and, when the shared context is set, sends "9000", "-1" or "-2"
 * to a Lua function on the GL thread. The Lua function handle is a static field set by pay, so a
 * second pay call before the first result arrives replaces the handle that result will use.
 */
package com.solrano.game.cocos2dx.alipay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.solrano.game.cocos2dx.Lua_SDK;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AliPayActivity {
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Handle of the Lua function to notify; each branch releases it right after calling it, so it
	 * serves one result.
	 */
	public static int luaCallback;

	public static void pay(final String payInfo, int callback) {
		luaCallback = callback;
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(Lua_SDK.context);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The pay call blocks, so it runs on its own thread; the result comes back through
				// mHandler, so the status parsing and callback scheduling run on the main thread.
				mHandler.sendMessage(msg);
			}
		};

		// 在后台线程中调用支付接口
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * The Handler binds to the main Looper, whatever thread loads this class, so handleMessage
	 * runs on the UI thread.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					if (luaCallback >= 0 && Lua_SDK.context != null) {
						// Lua functions are called through the bridge on the GL thread, so the
						// call and the release are queued there instead of running on the main
						// thread.
						Lua_SDK.context.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, "9000");
								// Released only after the call, since the function is needed until
								// then.
								Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
							}
						});
					}
				} else {
					// "8000"代表支付结果还在等待确认，回调"-1"
					if (TextUtils.equals(resultStatus, "8000")) {
						if (Lua_SDK.context != null) {
							Lua_SDK.context.runOnGLThread(new Runnable() {

								@Override
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, "-1");
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
								}
							});
						}
					} else {
						// 其他值判断为支付失败，回调"-2"
						if (Lua_SDK.context != null) {
							Lua_SDK.context.runOnGLThread(new Runnable() {

								@Override
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, "-2");
									Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
								}
							});
						}
					}

				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(Lua_SDK.context, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	public static void getSDKVersion() {
		PayTask payTask = new PayTask(Lua_SDK.context);
		payTask.getVersion();
	}
}
