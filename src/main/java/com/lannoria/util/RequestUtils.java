/*
 * Turns a response string into either a UI-thread success callback or a ZenException, which is
 * also reported. Unparseable input gives code 302 or 200, depending on the code passed.
 */
package com.lannoria.util;

import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.exception.ZenException;

import org.json.JSONObject;

/**
 * 
 * 处理返回的结果
 * 
 */
public class RequestUtils {

	/**
	 * 根据请求的返回来 看是否出错
	 * @param response{@link String}
	 * @param r 返回成功时在UI线程执行
	 * @param errorCode
	 * @return {@link ZenException} ：不为空，说明有错误。
	 */
	public static ZenException handleResponse(String response,Runnable r, int errorCode) {
		JSONObject json = BaseHelper.string2JSON(response);
		ZenException error = null;
		if (json == null) {
			// 系统错误
			if (errorCode == 302) {
				error = new ZenException(302,
						"");
			} else {
				error = new ZenException(200,
						"No response from the web server.");
			}
		} else {
			// optInt yields 0 when ret is missing or non-numeric, so such replies become errors
			// carrying the data text.
			if (json.optInt("ret") == 1) {
				// 返回成功，在UI线程执行回调
				BaseHelper.runOnUiThread(r);
				BaseHelper.log("response", json.toString());
			} else {
				String message = json.optString("data");
				error = new ZenException(errorCode, message);
			}
		}
		// 如果不为空，看看errorMessage
		if (error != null) {
			handleException(error);
		}

		return error;
	}

	/**
	 * 产处正错误的时候，暂时统一为一个显示
	 * 
	 * @param ex
	 */
	public static void handleException(ZenException ex) {
		BaseHelper.log("exception", ex.toString());
		// Code 302 is only logged; other codes show a toast only when the message is non-empty.
		if (ex.getErrorCode() == 302) {
			// 因为返回错误 隐藏
		} else {
			// 有错误信息，显示错误信息
			if (!TextUtils.isEmpty(ex.getErrorMessage()))
				BaseHelper.showToast(ex.getErrorMessage());
		}
	}

}
