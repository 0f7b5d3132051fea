package com.lannoria.pay;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Base of the channel pay classes. init and setJsonObject only store what a channel needs;
 * the channel reads them when pay is called.
 */
public abstract class ThirdPayAdapter {

	//当前Activity，渠道类通过com.lannoria.pay.ThirdPartyPay读取
	public Context context;
	protected ThirdPartyListener listener;
	protected int payType;
	//服务器下发的渠道配置，如appId、appKey
	protected JSONObject payConfig = new JSONObject();
	//渠道SDK是否已初始化
	protected boolean initialized;

	public void init(int payType, ThirdPartyListener listener) {
		this.payType = payType;
		this.listener = listener;
	}

	public abstract void pay(PayOrderInfo payInfo, JSONObject orderInfo);

	/**
	 * Channels that start no activity of their own get no results, so by default nothing is done.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setJsonObject(JSONObject payConfig) {
		this.payConfig = payConfig;
	}
}
