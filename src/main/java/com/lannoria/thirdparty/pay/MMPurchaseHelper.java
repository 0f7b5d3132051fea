/*
 * Confirms SMS-paid orders with a server. Unconfirmed orders are kept in a private
 * SharedPreferences file so they can be checked again. Each order is one comma-separated string
 * "paycode,tradeID,order,url". checkOrder(extra) stores it under the next index and sends a signed
 * GET request with no listener. The no-argument checkOrder later walks indexes 1 to ORDER_COUNT
 * and rechecks each stored string through the private checkOrder, which removes the entry and
 * shows a success dialog on success. Any error other than code 303 opens a retry dialog that runs
 * the same check again.
 */
package com.lannoria.thirdparty.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.util.PreferencesUtils;
import com.lannoria.util.RequestUtils;
import com.lannoria.util.ResUtils;

public class MMPurchaseHelper {
	protected static final String TAG = "MMPurchaseHelper";
	
	/**
	 * Key holding the highest index used so far; the orders themselves sit under the keys "1" to
	 * that count.
	 */
	public static final String ORDER_COUNT = "order_count";
	
	/**
	 * Name of the private SharedPreferences file that holds the stored orders.
	 */
	public static final String ORDER_MM_SMS = "order_mm_sms";
	
	public static void checkOrder(final String extra){
		
		// extra must hold at least four comma-separated fields; fewer throws
		// ArrayIndexOutOfBoundsException before anything is saved.
		String[] array = extra.split(",");
		String paycode = array[0];
		String tradeID = array[1];
		String order = array[2];
		String url = array[3];
		saveOrder(extra);// 存储订单，checkOrder()检测并移除
		
		NetworkParameters parameters = new NetworkParameters();
		parameters.add("paymentId", order);
		parameters.add("orderId", tradeID);
		parameters.add("payCode", paycode);
		// The sign is computed after the three fields are added: buildSign runs over the native
		// value returned by onEvent(101, ""), and the result is MD5-hashed.
		parameters.add("sign", BaseHelper.md5(parameters.buildSign(LannoRiaPlatformJNI.onEvent(101, ""))));
		
		// With no listener the reply is ignored here, so the stored copy stays until the
		// no-argument checkOrder confirms it.
		AsyncZenRunner.request(url, parameters, "GET", null);
	}
	
	private static void checkOrder(final int index, final String extra){
		
		String[] array = extra.split(",");
		String paycode = array[0];
		String tradeID = array[1];
		String order = array[2];
		String url = array[3];
		
		NetworkParameters parameters = new NetworkParameters();
		parameters.add("paymentId", order);
		parameters.add("orderId", tradeID);
		parameters.add("payCode", paycode);
		parameters.add("sign", BaseHelper.md5(parameters.buildSign(LannoRiaPlatformJNI.onEvent(101, ""))));
		
		AsyncZenRunner.request(url, parameters, "GET", new RequestListener() {
			
			@Override
			public void onError(ZenException e) {
				e.printStackTrace();
				DialogHelper.hideLoading();
				// A 303 error shows no retry dialog and leaves the order stored for a later scan.
				if(e.getErrorCode() != 303){
					BaseHelper.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showRetryDialog(index, extra);
						}
					});
				}
			}

			@Override
			public void onComplete(String response) {
				DialogHelper.hideLoading();
				BaseHelper.log(TAG, response);
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						removeOrder(index, extra);
						DialogHelper.showDialog(ResUtils.getString(R.string.pay_success_tips));
					}
				};
				// handleResponse returns an exception when the reply is not a success; passing it
				// to onError applies the same 303 and retry rule.
				ZenException e = RequestUtils.handleResponse(response, runnable, 303);
				if(e != null){
					onError(e);
				}
			}
		});
	}
	
	/**
	 * Built like the retry dialog in GGPurchaseHelper, but with the cancel button visible. Retry
	 * checks the same stored index again.
	 */
	public static void showRetryDialog(final int index, final String extra) {
		
		final Context context = PurchaseHelper.getInstance().getContext();
		
		String payErrorTips = ResUtils.getString(R.string.pay_error_tips);
		
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
		builder.setMessage(payErrorTips);
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(BaseHelper.isConnected()){
					checkOrder(index, extra);
					dialog.dismiss();
				} else {
					BaseHelper.showToast(R.string.network_retry);
				}
			}
		});

		builder.setNegativeButton(R.string.setting, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				context.startActivity(wifiSettingsIntent);
			}
		});
		
		builder.setCancelable(false);
		builder.setDismissable(false);
		builder.setCancelButtonVisibility(true);
		builder.create().show();
	}
	
	/**
	 * 存储订单信息，返回存储的索引
	 * 
	 */
	private static int saveOrder(String extra) {
		// Appends at count + 1: with count 2 the order is stored under "3", the count becomes 3
		// and the method returns 3. An empty extra stores nothing and returns 0.
		int index = 0;
		if (!TextUtils.isEmpty(extra)) {
			PreferencesUtils util = PreferencesUtils.getInstance();
			SharedPreferences sp = util.getPrivateSP(ORDER_MM_SMS);
			int count = util.getInt(sp, ORDER_COUNT, 0);
			util.saveString(sp, String.valueOf(count + 1), extra);
			util.saveInt(sp, ORDER_COUNT, count + 1);
			index = count + 1;
		}
		return index;
	}
	
	static void removeOrder(int index, String extra) {
		if (!TextUtils.isEmpty(extra)) {
			PreferencesUtils util = PreferencesUtils.getInstance();
			SharedPreferences sp = util.getPrivateSP(ORDER_MM_SMS);
			String key = String.valueOf(index);
			int count = util.getInt(sp, ORDER_COUNT, 0);
			// Removal happens only when the stored string equals extra. With count 3, removing
			// index 3 lowers the count to 2; removing index 2 leaves the count at 3 and a gap that
			// the scan skips.
			if(sp.getString(key, "").equals(extra)){
				util.remove(sp, key);
				if(count >= 1 && index == count){//避免负的出现; count 是最大索引, 只在移除末尾时减小
					util.saveInt(sp, ORDER_COUNT, count -1);
				}
			}
			util.remove(sp, String.valueOf(index));		
		}
	}
	
	/**
	 * Starts one async check per non-empty stored entry without waiting for any of them to finish.
	 */
	public static void checkOrder() {
		PreferencesUtils util = PreferencesUtils.getInstance();
		SharedPreferences sp = util.getPrivateSP(ORDER_MM_SMS);
		int count = util.getInt(sp, ORDER_COUNT, 0);
		if(count != 0){//有存储订单则遍历检测，跳过为空的项
			for(int i = 1; i <= count; i++){
				String extra = sp.getString(String.valueOf(i), "");
				if(!TextUtils.isEmpty(extra)){
					checkOrder(i, extra);
				}
			}
		}
	}
	
	
}
