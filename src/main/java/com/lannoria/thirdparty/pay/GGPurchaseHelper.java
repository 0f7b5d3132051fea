/*
 * Verifies a store purchase with the server. checkOrder parses the purchase JSON string, sends its
 * signedData and signture fields by GET to GG_PAY_SERVER, and passes the reply, the runnable and
 * code 304 to RequestUtils.handleResponse. On a network error it opens a retry dialog on the UI
 * thread. That dialog can't be cancelled: Retry runs checkOrder again only while connected, and
 * the other button opens wireless settings.
 */
package com.lannoria.thirdparty.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.R;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.util.RequestUtils;
import com.lannoria.util.ResUtils;

import org.json.JSONObject;

/**
 * Google play 订单校验
 */
public class GGPurchaseHelper {
	protected static final String TAG = "google_play";
	/**
	 * 向服务器提交order判断是否成功
	 * 
	 * @param orderInfo
	 * @param runnable
	 */
	public static void checkOrder(final String orderInfo, final Runnable runnable){

		final JSONObject purchaseJson = BaseHelper.string2JSON(orderInfo);
		// If the string does not parse, the method returns silently: no request is made, the
		// runnable never runs and no dialog appears.
		if (purchaseJson == null) {
			return;
		}
		
		NetworkParameters parameters = new NetworkParameters();
		parameters.add("signedData", purchaseJson.optString("signedData"));
		parameters.add("signture", purchaseJson.optString("signture"));
		
		AsyncZenRunner.request(NetworkConfig.GG_PAY_SERVER, parameters, "GET", new RequestListener() {
			
			@Override
			public void onError(ZenException e) {
				
				BaseHelper.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showRetryDialog(orderInfo, runnable);
					}
				});
			}
			
			@Override
			public void onComplete(String response) {
				// Whether the runnable runs, and how code 304 is treated, is decided inside
				// handleResponse.
				RequestUtils.handleResponse(
						response, 
						runnable,  
						304);
			}
		});
	}
	
	public static void showRetryDialog(final String orderInfo, final Runnable runnable) {
		
		// The dialog is built on the context held by the PurchaseHelper singleton.
		final Context context = PurchaseHelper.getInstance().getContext();
		
		String payErrorTips = ResUtils.getString(R.string.pay_error_tips);
		
		LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
		builder.setMessage(payErrorTips);
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(BaseHelper.isConnected()){
					checkOrder(orderInfo, runnable);
					// The dialog closes only after a new check has started. When offline it stays
					// open and a toast asks the user to retry.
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
				// This button does not dismiss the dialog, so the user comes back from settings to
				// the same prompt.
				context.startActivity(wifiSettingsIntent);
			}
		});
		
		builder.setCancelable(false);
		builder.setDismissable(false);
		builder.create().show();
	}
}
