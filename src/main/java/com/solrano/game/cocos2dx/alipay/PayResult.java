/*
 * Pulls resultStatus and result out of the raw string by finding each key's braces; for a null or
 * empty string, both stay null.
 */
package com.solrano.game.cocos2dx.alipay;

import android.text.TextUtils;

/**
 * The PayTask result string: resultStatus={...};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	// A value runs from "key={" to the "};" that ends it, or to the last "}" for the last key.
	private static String getValue(String content, String key) {
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		// Example: in resultStatus={9000};memo={};result={}, the status runs from after
		// "resultStatus={" to the first "};" and gives 9000; result={} has no "};" after it, so
		// the last "}" ends it and the value is an empty string.
		int end = content.indexOf("};", start);
		if (end < 0) {
			end = content.lastIndexOf("}");
		}
		// end is below start when no closing brace follows the value (lastIndexOf gives -1 or an
		// earlier brace), and then null is returned.
		return end < start ? null : content.substring(start, end);
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
