/*
 * Turns MM SDK purchase callbacks into Messages on the supplied Handler, using the SDK result code
 * as what, so the mm ThirdPartyPay reacts on the handler's thread. Only init and billing results
 * are forwarded.
 */
package com.lannoria.pay.mm;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MMPurchaseListener implements OnPurchaseListener {
	private static final String TAG = "MMPurchaseListener";
	private Handler handler;

	public MMPurchaseListener(Handler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onAfterApply() {

	}

	@Override
	public void onAfterDownload() {

	}

	@Override
	public void onBeforeApply() {

	}

	@Override
	public void onBeforeDownload() {

	}

	@Override
	public void onBillingFinish(int code, HashMap map) {
		Log.e(TAG, "订购结果:" + Purchase.getReason(code));
		// The handler treats 102 and 104 as success; their detail map travels as msg.obj, while
		// other codes carry the reason text.
		if (code == 102 || code == 104) {
			// 返回了包含详细信息的HashMap时, 直接将其包装成Message发送
			if (map != null) {
				Message msg = new Message();
				msg.what = code;
				msg.obj = map;
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(code);
			}
		} else {
			handler.sendMessage(handler.obtainMessage(code,
					Purchase.getReason(code)));
		}
	}

	@Override
	public void onInitFinish(int code) {
		Log.e(TAG, "初始化结果:" + Purchase.getReason(code));
		// Stored before posting, so the next pay call skips init only when this was 100.
		ThirdPartyPay.getInstance().setInitStatusCode(code);
		if (code == 100) {
			handler.sendEmptyMessage(code);
		} else {
			handler.sendMessage(handler.obtainMessage(code,
					Purchase.getReason(code)));
		}
	}

	@Override
	public void onQueryFinish(int code, HashMap result) {

	}
	
	@Override
	public void onUnsubscribeFinish(int code) {

	}

}
