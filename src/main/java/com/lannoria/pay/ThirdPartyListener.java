/*
 * Callback contract through which a payment channel reports progress and outcome. Every method
 * carries the payType, so one listener can serve several channels.
 */
package com.lannoria.pay;

import org.json.JSONObject;

public interface ThirdPartyListener {

	//支付完成，并附带后续执行的Runnable
	void onComplete(int payType, PayOrderInfo payInfo, Runnable runnable);
    
	//支付成功
	void onComplete(int payType,PayOrderInfo payInfo);
	//支付取消支付，取消下单，取消支付对话框
	void onCancel(int payType,PayOrderInfo payInfo);
	//第三方计费初始化失败
	void onInitFailed(int payType,PayOrderInfo payInfo,JSONObject orderInfo);
	//支付窗口正在加载时，比如获取验证码等，需要等待时回调一次
	void onLoading(int payType);
	//支付界面或者支付加载界面关闭
	void onDismiss(int payType);
	//支付错误回调
	void onError(int payType, String reason);
}
