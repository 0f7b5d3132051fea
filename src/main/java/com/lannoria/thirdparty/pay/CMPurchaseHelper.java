/*
 * Sells an item by SMS billing. cmPay shows a price confirmation; confirming calls
 * sendBillingMsg(context, orderInfo), which fetches the billing text and destination number from
 * the server and then, on the UI thread, sends them as an SMS, first asking again if the same
 * product is still pending. Each sent text of at least 16 characters is tracked in pendingOrders
 * under its last 16 characters, and a CHECK_TIMEOUT message is posted for it ten minutes ahead. If
 * the order is still pending when that message arrives, the native side gets an event carrying the
 * product id; finishCheck instead drops the order quietly through CHECK_FINISH. billingMsg and
 * phoneNum are static and hold the latest server reply.
 */
package com.lannoria.thirdparty.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a helper for Chinamobile SMS-Billing system
 */
public class CMPurchaseHelper {
	protected static final String TAG = "CMPurchaseHelper";

	protected static final String title = "移动游戏基地话费支付";
	
	/**
	 * Maps an order key (the last 16 characters of a sent billing text) to its product id. An
	 * entry lives from the SMS send until CHECK_TIMEOUT or CHECK_FINISH removes it, and
	 * isRepeatBuy scans its values.
	 */
	static HashMap<String, Integer> pendingOrders = new HashMap<String, Integer>();
	static final int CHECK_TIMEOUT = 100;//十分钟后订单仍未确认
	static final int CHECK_FINISH = 101;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, the delay before CHECK_TIMEOUT is delivered for a tracked order.
	 */
	static final long TIMEOUT = 10 * 60 * 1000;
	
	/**
	 * Filled by the latest successful server reply. billingMsg is reset before each parse, but
	 * phoneNum keeps its last successful value.
	 */
	static String billingMsg;
	static String phoneNum;
	
	static Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CHECK_TIMEOUT://10分钟后仍未确认的订单，通知游戏端
					try {
						if(msg.obj != null){
							String order = (String)msg.obj;
							// The presence check makes a late message for an order that
							// CHECK_FINISH already removed do nothing.
							if(pendingOrders.get(order) != null){
								int productId = pendingOrders.remove(order);
								// Handler matches the object by reference, so this drops only
								// other queued CHECK_TIMEOUT messages that carry this same String
								// instance.
								handler.removeMessages(CHECK_TIMEOUT, msg.obj);
								// Passes event code 0 and the product id as a string to the native
								// layer.
								LannoRiaPlatformJNI.onEvent(0, String.valueOf(productId));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case CHECK_FINISH:
					try {
						if(msg.obj != null){
							String order = (String)msg.obj;
							// HashMap lookup uses equals, so the order string passed to
							// finishCheck must match the stored 16-character key. The order's
							// CHECK_TIMEOUT stays queued, but it later finds no entry and does
							// nothing.
							if(pendingOrders.get(order) != null){
								pendingOrders.remove(order);
								handler.removeMessages(CHECK_FINISH, msg.obj);
								BaseHelper.log(TAG, "CHECK_FINISH");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};
	
	/**
	 * 
	 * 移动发送计费短信的接口
	 * @param context
	 * @param orderInfo 要购买道具的订单信息
	 */
	public static void cmPay(final Context context, final PayOrderInfo orderInfo) {
		// The cost is shown in points as 100.0 * price, so a price of 2 appears as "200.0" points.
		StringBuffer buffer = new StringBuffer();
		buffer.append("尊敬的玩家，您即将购买道具 ");
		buffer.append(orderInfo.subject);
		buffer.append("(").append(orderInfo.description).append(")");
		buffer.append(" , 资费 ");
		buffer.append(100.0 * orderInfo.price);
		buffer.append("点 ( 1元=100点 ), 即从您的话费中扣取"+orderInfo.price+"元, 点击确认进行购买, 中国移动");
		buffer.append("\n提供商: 示例游戏公司");
		buffer.append("\n客服电话: 400-000-0000");
		
		String strText = buffer.toString();
		// The purchase continues only from this click listener, which closes the dialog and starts
		// the server lookup.
		DialogHelper.showDialog(context, strText, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				sendBillingMsg(context, orderInfo);
			}
		});
	}
	
	
	/**
	 * 询问是否再次购买的对话框
	 * 
	 * @param context
	 * @param productName 道具名称
	 * @param productId 要购买道具的ID
	 * @param billingMsg   计费信息
	 * @param phoneNum    计费号码
	 */
	static void showRepeatBuyDialog(final Context context, String productName, final int productId, final String billingMsg, final String phoneNum){
		// Reached when isRepeatBuy finds the product still pending. Confirming sends the billing
		// SMS again with the same text and number.
		StringBuffer buffer = new StringBuffer();
		buffer.append("尊敬的玩家，您刚才已经购买了道具 ");
		buffer.append(productName);
		buffer.append(" , 您是否再次购买该道具?");
		
		String strText = BaseHelper.toDBC(buffer.toString());
		DialogHelper.showDialog(context, strText, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				sendBillingMsg(context, productId, billingMsg, phoneNum);
			}
		});	
	}
	
	
	/**
	 * 获取计费信息，需要联网
	 * 
	 * @param productId
	 * @param amount
	 * @param listener
	 * 
	 */
	private static void getBillingMsg(int productId, int amount, RequestListener listener){

		// Sends a GET request to CM_PAY_SERVER; "gift" joins product id and amount with a dot, so
		// product 12 with amount 3 sends "12.3".
		NetworkParameters params = new NetworkParameters();
		params.add("operators", "base.1");
		params.add("channel", AppConfig.channel);
		params.add("gameId", AppConfig.gameId);
		params.add("gift", productId + "." + amount);
		params.add("uid", LoginUserInfo.getInstance().userId);	//用户ID
		
		AsyncZenRunner.request(NetworkConfig.CM_PAY_SERVER, params, "GET", listener);
	}
	
	/**
	 * Returns true at once; the outcome arrives later through the listener and is reported only by
	 * toasts or dialogs.
	 */
	public static boolean sendBillingMsg(final Context context, final PayOrderInfo orderInfo){	

		getBillingMsg(orderInfo.productId, orderInfo.amount, new RequestListener() {
			
			@Override
			public void onError(ZenException e) {
				BaseHelper.showToast("获取道具计费信息失败, 请您检查网络后重试, 谢谢您的支持");
			}
			
			@Override
			public void onComplete(String response) {
				BaseHelper.log(TAG, response);
				
				try {
					/*ret ==1 成功*/
					JSONObject jsonObject = new JSONObject(response);
					// optInt gives 0 when "ret" is absent, so a reply without it is handled as a
					// failure.
					int retCode = jsonObject.optInt("ret");
					billingMsg = null;//没有取到时不能沿用上一次的计费信息
					if(retCode == 1){
												   
						JSONObject jsonObjectApp = jsonObject.optJSONObject("data");
						billingMsg = jsonObjectApp.optString("code");
						phoneNum = jsonObjectApp.optString("num");
					}
					
					// The dialogs and SMS sending run on the UI thread, because this callback is
					// not assumed to be on it.
					BaseHelper.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
								
							// optString returns an empty string for a missing key, so a reply
							// lacking "code" or "num" falls into the failure toast.
							if (!TextUtils.isEmpty(billingMsg) && !TextUtils.isEmpty(phoneNum)){
								if(isRepeatBuy(orderInfo.productId)){//查看是否重复购买
									showRepeatBuyDialog(context, orderInfo.subject, orderInfo.productId, billingMsg, phoneNum);
								}else{
									sendBillingMsg(context, orderInfo.productId, billingMsg, phoneNum);
								}
								
							} else {//没有获取到计费信息
								BaseHelper.showToast("获取道具计费信息失败, 请您检查网络后重试, 谢谢您的支持");
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		return true;
	}
	
	/**
	 * 
	 * @param context
	 * @param productId 道具id
	 * @param billingMsg 计费信息
	 * @param phoneNum   计费号码
	 */
	static void sendBillingMsg(Context context, int productId, String billingMsg, String phoneNum){
		// No sent or delivery intents are given, so this method never learns whether the SMS
		// actually went out.
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phoneNum, null, billingMsg, null, null);
		
		BaseHelper.showToast("您的购买请求已经发送, 系统将为您在10分钟内发货, 谢谢您的支持");
		
		//保存order
		if(billingMsg.length() >= 16){
			try {
				String order = billingMsg.substring(billingMsg.length() - 16, billingMsg.length());
				pendingOrders.put(order, productId);
				handler.sendMessageDelayed(handler.obtainMessage(CHECK_TIMEOUT, order), TIMEOUT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 购买道具前, 首先判断一下pendingOrders中是否存在这个道具, 如果存在则认为是重复购买
	 * @param productId
	 * @return
	 */
	static boolean isRepeatBuy(int productId){
		try {
			for(Map.Entry<String, Integer> entry : pendingOrders.entrySet()){
				// getValue() returns an Integer and productId is an int, so the Integer is unboxed
				// and the values are compared as numbers.
				if(entry.getValue() == productId)
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static void finishCheck(String order){
		Log.e("order", order);
		try {
			// Removal is posted to the handler rather than done here, so it runs on the same
			// thread as the timeout handling.
			handler.sendMessage(handler.obtainMessage(CHECK_FINISH, order));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 移除所有待处理的订单消息
	 */
	public static void removeCMPayMsg(){
		// Clears queued messages of both kinds and then nulls the handler; pendingOrders keeps its
		// entries.
		try {
			if(handler != null){
				handler.removeMessages(CHECK_FINISH);
				handler.removeMessages(CHECK_TIMEOUT);
				handler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
