/*
 * Runs an MM SDK purchase for one order. pay reads appId and appKey from the inherited payConfig
 * once, then either initializes the SDK or orders directly, based on the init code stored by
 * MMPurchaseListener. The Handler built in initMMPay turns SDK result codes into listener calls.
 * After a successful init, it places the pending order three seconds later.
 */
package com.lannoria.pay.mm;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.ThirdPayAdapter;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;

public class ThirdPartyPay extends ThirdPayAdapter {
	private static ThirdPartyPay sInstance;
	private int initStatusCode;
	private PayOrderInfo payInfo;
	private MMPurchaseListener mmListener;
	private String appId;
	private String appKey;
	private Purchase purchase;
	/**
	 * Counts pay calls made while appId or appKey is empty: calls 1 and 2 report onInitFailed, and
	 * call 3 onward reports onCancel.
	 */
	int count;

	public static synchronized ThirdPartyPay getInstance() {
		if (sInstance == null) {
			sInstance = new ThirdPartyPay();
		}
		return sInstance;
	}

	@Override
	public void pay(PayOrderInfo payInfo, JSONObject orderInfo) {
		// The context comes from the dispatcher singleton on every pay call, not from this
		// instance.
		context = com.lannoria.pay.ThirdPartyPay.getInstance().context;
		if (!initialized) {
			appId = payConfig.optString("appId");
			appKey = payConfig.optString("appKey");
			if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
				count++;
				if (count < 3) {
					listener.onInitFailed(payType, payInfo, orderInfo);
				} else {
					listener.onCancel(payType, payInfo);
				}
				return;
			}
			initialized = true;
		}
		// Any code other than 100, including the default 0 before the first init, goes through
		// initMMPay.
		if (initStatusCode != 100) {
			initMMPay(payInfo, orderInfo);
		} else {
			mmPay(payInfo, orderInfo);
		}
	}

	private void initMMPay(final PayOrderInfo payInfo, final JSONObject orderInfo) {
		purchase = Purchase.getInstance();
		Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// Every message first dismisses the loading state shown by onLoading.
				listener.onDismiss(payType);
				switch (msg.what) {
				// 初始化成功
				case 100:
					// 初始化成功后延迟发起订购
					listener.onLoading(payType);
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							listener.onDismiss(payType);
							try {
								mmPay(payInfo, orderInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}, 3000);
					
					break;
				// 订购成功
				case 102:
				case 104:
					listener.onComplete(payType, getPayInfo());
					break;
				// 取消支付
				default:
					listener.onCancel(payType, getPayInfo());
					break;
				}
				// Returning false lets the Handler run its own handleMessage too, which does
				// nothing for a plain Handler.
				return false;
			}
		});
		mmListener = new MMPurchaseListener(handler);
		try {
			listener.onLoading(payType);
			purchase.setAppInfo(appId, appKey);
			purchase.init(context, mmListener);
		} catch (Exception e) {
			listener.onDismiss(payType);
			e.printStackTrace();
		}

	}

	private void mmPay(PayOrderInfo payInfo, JSONObject orderInfo) {
		// The opt getters give an empty data or payCode and a codeNum of 0 when a key is missing.
		String data = orderInfo.optString("data");
		String payCode = orderInfo.optString("payCode");
		int codeNum = orderInfo.optInt("codeNum");
		purchase.order(context, payCode, codeNum, data, false, mmListener);
		// Stored after the order is sent, so the Handler can pass it to onComplete or onCancel.
		setPayInfo(payInfo);
	}

	public int getInitStatusCode() {
		return initStatusCode;
	}

	public void setInitStatusCode(int initStatusCode) {
		this.initStatusCode = initStatusCode;
	}

	public PayOrderInfo getPayInfo() {
		return payInfo;
	}

	public void setPayInfo(PayOrderInfo payInfo) {
		this.payInfo = payInfo;
	}
}
