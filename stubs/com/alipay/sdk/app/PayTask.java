package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's PayTask (billing): no payment is made. pay answers in the SDK's
 * result form with the unpaid status 6001 (cancelled), unless a test's own call to
 * setResultStatus gives another.
 */
public class PayTask {
	private static volatile String resultStatus = "6001";

	/** For tests only. */
	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={" + resultStatus + "};memo={};result={}";
	}

	/**
	 * Fixed value here; the SDK returns its own version.
	 */
	public String getVersion() {
		return "stand-in";
	}
}
