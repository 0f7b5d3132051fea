/*
 * Routes an in-game purchase to a payment path and runs it. getPayType picks the path from
 * AppConfig flags, or asks the pay-type server when no flag applies. getPayInfo then requests an
 * order and hands the returned JSON to a third-party SDK, an SMS flow or a web dialog, with
 * payMoreType as the shared fallback to a web pay page. The singleton holds the Context used by
 * every dialog and the carrier string from the last pay-type response, which payCarrierSdk later
 * uses, so setContext must run before any dialog path. initPayInfo, initSdkInfo and getPayConfig
 * set up each SDK in AppConfig.paySupport, and setThirdListener turns SDK callbacks into toasts,
 * dialogs, order checks or retries.
 */
package com.lannoria.thirdparty.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.PayTypeConstants;
import com.lannoria.pay.ThirdPartyListener;
import com.lannoria.pay.ThirdPartyPay;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkHelper;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.PayHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenPayWebDialog;
import com.lannoria.util.DecideUtils;
import com.lannoria.util.RequestUtils;
import com.lannoria.util.ResUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHelper {

	protected static final String TAG = "ThirdPurchaseHelper";

	/**
	 * Created lazily by the synchronized getInstance, so every caller shares this one instance and
	 * its fields.
	 */
	private static PurchaseHelper sInstance;

	/**
	 * Set only from a pay-type server response in getPayType, then read by showSMSBuyDialog,
	 * payOppo and payCarrierSdk; it is null before the first response and otherwise keeps the last
	 * value across purchases.
	 */
	private String carrier;

	/**
	 * Set through setContext and passed to every dialog and web page shown here; it is null until
	 * setContext is called.
	 */
	private Context context;

	public static synchronized PurchaseHelper getInstance() {
		if (sInstance == null) {
			sInstance = new PurchaseHelper();

		}
		return sInstance;
	}

	/**
	 * 获取当前支付方式
	 */
	public void getPayType(final PayOrderInfo payInfo,
			final RequestListener payListener, Boolean isFastBuy) {
		// The checks run in a fixed order: a null pay type wins over the CM flag, which wins over
		// the third-party flag, and only when none of them applies is the pay-type server asked.
		if (AppConfig.payType == PayTypeConstants.PAY_TYPE_NULL) {
			DialogHelper.hideLoading();
			BaseHelper.showToast(R.string.pay_type_null);
		} else if (AppConfig.isDouniuCMPay) {
			DialogHelper.hideLoading();
			payCM(payInfo, payListener, isFastBuy);
		} else if (AppConfig.isThirdPay) {// 去第三方支付
			// Fast buy shows a confirmation first and requests the order only on confirm;
			// otherwise the order is requested at once with AppConfig.payType.
			if (isFastBuy) {
				showFastPayDialog(AppConfig.payType, payInfo, payListener, 0,
						"");
			} else {
				getPayInfo(AppConfig.payType, payInfo, payListener, isFastBuy);
			}
		} else {
			RequestListener listener = new RequestListener() {

				@Override
				public void onError(ZenException e) {
					DialogHelper.hideLoading();
					BaseHelper.showToast(R.string.pay_type_null);

					if (payListener != null) {
						// The caller gets code 301 with the same text as the toast, so it can tell
						// a missing pay type from an order failure (302).
						payListener.onError(new ZenException(
								301, ResUtils
										.getString(R.string.pay_type_null)));
					}
				}

				@Override
				public void onComplete(String response) {
					BaseHelper.log("payType", response);
					// If the response is not JSON, payType stays 0 and the JSON object is null; it
					// then goes to the PAY_TYPE_NULL comparison.
					int payType = 0;
					final JSONObject jsonObject = BaseHelper
							.string2JSON(response);
					if (jsonObject != null) {
						payType = jsonObject.optInt("payType");
					}

					if (payType == PayTypeConstants.PAY_TYPE_NULL) {
						// onError is called with null, which shows the toast and reports code 301
						// to payListener.
						onError(null);
					} else {
						final int dialogStyle = jsonObject.optInt("popType");
						// payStyle 1 marks SMS billing: for SMS, the third-party check and
						// fast-buy confirmation below are skipped and the order is requested at
						// once, and the SMS dialog choice is left to dialogStyle after the
						// response.
						final boolean isSmsPay = jsonObject.optInt("payStyle") == 1;
						final String url = jsonObject.optString("url");
						// Stored on the shared instance rather than passed along, because
						// payCarrierSdk reads it later when SMS billing fails.
						carrier = jsonObject.optString("carrier");

						if (!isSmsPay) {
							if (DecideUtils.isThirdPaySupport()) {
								payOppo(payInfo, payListener, isFastBuy);
								return;
							}
							if (isFastBuy) {
								showFastPayDialog(payType, payInfo,
										payListener, dialogStyle, url);
								return;
							}
						}

						// 先计费 后弹窗
						getPayInfo(payType, payInfo, payListener, dialogStyle,
								isFastBuy, url);
					}
				}
			};

			requestPayTypeServer(payInfo, listener);
		}
	}

	/**
	 * 获取支付渠道信息, 返回第三方支付参数
	 */
	public void getPayInfo(int payType, PayOrderInfo payInfo,
			RequestListener payListener, Boolean isFastBuy) {
		// Delegates with dialogStyle 0 and an empty url, so a web pay type falls back to
		// payMoreType and an SMS result always shows the confirmation dialog.
		getPayInfo(payType, payInfo, payListener, 0, isFastBuy, "");
	}

	public void getPayInfo(int payType, PayOrderInfo payInfo,
			RequestListener payListener, final int dialogStyle,
			Boolean isFastBuy, String url) {
		// The ZG and WEB types never reach the order server; WEB opens the url from the pay-type
		// response when one was given.
		if (payType == PayTypeConstants.PAY_TYPE_ZG) {// 转发网页
			payMoreType(payInfo, payListener);
		} else if (payType == PayTypeConstants.PAY_TYPE_WEB) {
			if (!TextUtils.isEmpty(url)) {
				payWeb(url, payInfo, payListener);
			} else {
				payMoreType(payInfo, payListener);
			}
		} else {
			RequestListener listener = new RequestListener() {

				@Override
				public void onError(ZenException e) {
					// A failed order both opens the payMoreType fallback and reports the error to
					// payListener, using code 302 when no exception was passed in.
					DialogHelper.hideLoading();
					payMoreType(payInfo, payListener);

					if (payListener != null) {
						if (e == null) {
							e = new ZenException(302,
									ResUtils
											.getString(R.string.pay_info_null));
						}

						payListener.onError(e);
					}
				}

				@Override
				public void onComplete(String response) {
					BaseHelper.log("payInfo", response);
					DialogHelper.hideLoading();
					final JSONObject jsonObject = BaseHelper
							.string2JSON(response);
					Runnable runnable = new Runnable() {

						@Override
						public void run() {
							boolean isSMSPay = jsonObject
									.optBoolean("smsFlag");
							if (isSMSPay) {
								// dialogStyle decides whether the SMS confirmation is skipped: 2
								// skips it only for fast buy, 3 only for a normal purchase and 4
								// always; for example, style 3 with isFastBuy true still shows the
								// dialog.
								boolean fastBuyNoTips = dialogStyle == 2
										&& isFastBuy;
								boolean marketNoTips = dialogStyle == 3
										&& !isFastBuy;
								boolean bothNoTips = dialogStyle == 4;

								if (fastBuyNoTips || marketNoTips || bothNoTips) {
									paySMS(payType, payInfo, payListener,
											jsonObject);
								} else {
									showSMSBuyDialog(payType, payInfo,
											payListener, jsonObject, dialogStyle, carrier);
								}

							} else {
								// When smsFlag is false, the order JSON goes straight to the
								// third-party SDK with no confirmation.
								paySDK(payType, payInfo, jsonObject);
							}
						}
					};

					// A non-null result from handleResponse is passed to this listener's onError,
					// so a rejected order takes the same fallback as a network failure.
					ZenException e = RequestUtils.handleResponse(response,
							runnable, 302);
					if (e != null) {
						onError(e);
					}
				}
			};
			requestPayOrderServer(payType, payInfo, listener);
		}
	}

	// 短代通道
	private void getPaySmsInfo(final int payType, final PayOrderInfo payInfo,
			final RequestListener payListener) {
		RequestListener listener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				// The progress started in paySMS is ended on both the failure and success paths,
				// before the fallback or the send.
				SMSPurchaseHelper.getInstance().endProgress();
				payCarrierSdk(payInfo, payListener);
			}

			@Override
			public void onComplete(final String response) {
				BaseHelper.log("payInfo", response);
				DialogHelper.hideLoading();
				final SMSPurchaseHelper helper = SMSPurchaseHelper
						.getInstance();
				helper.endProgress();
				final JSONObject jsonObject = BaseHelper
						.string2JSON(response);

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						boolean isSMSPay = jsonObject
								.optBoolean("smsFlag");
						String mobile = jsonObject.optString("dmobile");
						// Both a true smsFlag and a non-empty dmobile are required; if either is
						// missing, payment moves on to the carrier SDK.
						if (isSMSPay && !TextUtils.isEmpty(mobile)) {
							helper.sendPay(jsonObject);
							helper.notifyPay(payType, jsonObject);
						} else {
							payCarrierSdk(payInfo, payListener);
						}
					}
				};
				ZenException e = RequestUtils.handleResponse(response,
						runnable, 302);
				if (e != null) {
					onError(e);
				}
			}
		};
		requestPayOrderServer(payType, payInfo, listener);
	}

	/**
	 * The confirm button shows the pay loading and requests the order with isFastBuy true, so
	 * dialogStyle 2 and 4 then skip the later SMS confirmation; dialogStyle 1 selects the full
	 * dialog, and any other value the simple one.
	 */
	protected void showFastPayDialog(final int payType,
			final PayOrderInfo payInfo, final RequestListener payListener,
			final int dialogStyle, final String url) {
		DialogHelper.hideLoading();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogHelper.showPayLoading(context);
				getPayInfo(payType, payInfo, payListener, dialogStyle,
						true, url);
			}
		};
		if (dialogStyle == 1) {
			PayHelper.getInstance().showPayDialog(context, payInfo, listener,
					null, null);
		} else {
			PayHelper.getInstance().showPayDialogSimple(context, payInfo,
					listener, null, null);
		}
	}

	protected void showSMSBuyDialog(final int payType,
			final PayOrderInfo payInfo, final RequestListener payListener,
			final JSONObject jsonObject, int dialogStyle, String carrier) {
		// The server's msg text is shown as the dialog tips.
		String tips = jsonObject.optString("msg");
		DialogInterface.OnClickListener moreListener = null;
		View.OnClickListener moreViewListener = null;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				paySMS(payType, payInfo, payListener, jsonObject);
			}
		};

		// The "more" option is offered only when third-party pay is supported but not in
		// third-party mode; the two dialog methods take different listener types, so only one of
		// the two listeners is built.
		if (DecideUtils.isThirdPaySupport() && !AppConfig.isThirdPay) {
			if (dialogStyle == 1) {
				moreViewListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						payMoreType(payInfo, payListener);
					}
				};
			} else {
				moreListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						payMoreType(payInfo, payListener);
					}
				};
			}
		}

		if (dialogStyle == 1) {
			PayHelper.getInstance().showPayDialog(context, payInfo, listener,
					moreViewListener, tips);
		} else {
			PayHelper.getInstance().showPayDialogSimple(context, payInfo,
					listener, moreListener, tips);
		}
	}

	private void payOppo(final PayOrderInfo payInfo,
			final RequestListener payListener, Boolean isFastBuy) {
		String simOperator = BaseHelper.getSimOperator();
		// A SIM is treated as present when the operator code starts with "460".
		boolean simCardExist = simOperator.startsWith("460");
		// With no SIM on a normal purchase, the dialog is skipped and the order is requested under
		// AppConfig.payType; otherwise the third-party dialog gets the SIM flag and the stored
		// carrier.
		if (!simCardExist && !isFastBuy) {
			// oppo没sim卡不弹窗，直接启动
			DialogHelper.showPayLoading(context,true);
			getPayInfo(AppConfig.payType, payInfo, payListener, isFastBuy);
		} else {
			PayHelper.getInstance().showThirdPayDialog(context, payInfo,
					payListener, simCardExist, carrier);
		}
	}

	private void payCM(final PayOrderInfo payInfo,
			final RequestListener payListener, Boolean isFastBuy) {
		// Direct SDK payment without a prompt needs the total price * amount to be 30 or less: for
		// example, price 6 with amount 5 gives 30 and qualifies, while amount 6 gives 36 and goes
		// to the else branch.
		if (payInfo.price * payInfo.amount <= 30 && BaseHelper.isChinaMobile()) {
			// 直接SDK支付，不提示
			BaseHelper.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 中国移动
					CMPurchaseHelper.cmPay(context, payInfo);
					// After the SDK call starts, payInfo.extra, when non-empty, is shown as a long
					// toast on the application context.
					String tips = payInfo.extra;
					if (!TextUtils.isEmpty(tips)) {
						Toast.makeText(AppConfig.mContext, tips,
								Toast.LENGTH_LONG).show();
					}
				}
			});

		} else {
			// Above the limit, fast buy asks first and its confirm button opens payMoreType; a
			// normal purchase goes there directly.
			if (isFastBuy) {
				showFastBuyDialog(payInfo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						payMoreType(payInfo, payListener);
					}
				}, null);
			} else {
				payMoreType(payInfo, payListener);
			}
		}
	}

	/**
	 * Builds the web pay page URL; unlike the pay-type request it also sends imei, payVersion and
	 * extra, and leaves out the network type.
	 */
	private String getPayUrl(final PayOrderInfo payInfo) {
		NetworkParameters params = new NetworkParameters();

		params.add("gameId", AppConfig.gameId);
		params.add("userId", LoginUserInfo.getInstance().userId);
		params.add("propId", payInfo.productId);
		params.add("pnum", payInfo.amount);
		params.add("money", String.valueOf(payInfo.price));

		params.add("channel", AppConfig.channel);
		params.add("imei", AppConfig.imei);

		params.add("carrier", BaseHelper.getSimOperator());
		params.add("version", AppConfig.versionName);
		params.add("payVersion", AppConfig.payVersion);
		params.add("supportType", AppConfig.paySupport);
		params.add("extra", payInfo.extra);

		return NetworkConfig.PAY_WEB_SERVER + "?"
				+ NetworkHelper.encodeUrl(params);
	}

	/**
	 * 请求支付方式接口
	 */
	private void requestPayTypeServer(PayOrderInfo payInfo,
			RequestListener payListener) {
		NetworkParameters params = new NetworkParameters();

		params.add("gameId", AppConfig.gameId);
		params.add("userId", LoginUserInfo.getInstance().userId);
		params.add("propId", payInfo.productId);
		params.add("pnum", payInfo.amount);
		params.add("money", String.valueOf(payInfo.price));

		params.add("channel", AppConfig.channel);
		params.add("network", BaseHelper.getNetworkTypeName());
		params.add("carrier", BaseHelper.getSimOperator());
		params.add("version", AppConfig.versionName);
		params.add("supportType", AppConfig.paySupport);

		AsyncZenRunner.request(NetworkConfig.PAY_TYPE_SERVER, params,
				"GET", payListener);
	}

	/**
	 * 请求支付接口
	 */
	private void requestPayOrderServer(int payType, PayOrderInfo payInfo,
			RequestListener payListener) {
		NetworkParameters params = new NetworkParameters();

		params.add("gameid", AppConfig.gameId);
		params.add("payType", payType);

		params.add("uid", LoginUserInfo.getInstance().userId);
		params.add("pid", payInfo.productId);
		params.add("pnum", payInfo.amount);
		params.add("money", String.valueOf(payInfo.price));

		params.add("channel", AppConfig.channel);
		params.add("imei", AppConfig.imei);

		// buildSign is called before carrier and extra are added, so moving parameters above or
		// below this line changes what the signature is computed from.
		params.add("sign", BaseHelper.md5(params.buildSign()));
		params.add("carrier", BaseHelper.getSimOperator());

		// Only PAY_TYPE_UNI produces an extra value; for other types buildExtra returns null and
		// the parameter is left out.
		String extra = buildExtra(payType);
		if (!TextUtils.isEmpty(extra)) {
			params.add("extra", extra);
		}

		AsyncZenRunner.request(NetworkConfig.PAY_ORDER_SERVER, params,
				"GET", payListener);
	}

	/**
	 * 调用第三方支付SDK
	 */
	public void paySDK(final int payType, final PayOrderInfo payInfo,
			final JSONObject jsonObject) {
		// Runs on the UI thread; for DK, DL and UU, payInfo.extra is overwritten with the JNI
		// onEvent result before pay is called, so the caller's extra is replaced.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					switch (payType) {
					case PayTypeConstants.PAY_TYPE_DK:
					case PayTypeConstants.PAY_TYPE_DL:
					case PayTypeConstants.PAY_TYPE_UU:
						payInfo.extra = LannoRiaPlatformJNI.onEvent(
								101, "");
						break;
					default:
						break;
					}

					ThirdPartyPay.getInstance().pay(payType, payInfo,
							jsonObject);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		BaseHelper.runOnUiThread(runnable);
	}

	/**
	 * 调用短信计费SDK
	 */
	public void paySMS(final int payType, final PayOrderInfo payInfo,
			final RequestListener payListener, final JSONObject jsonObject) {
		final SMSPurchaseHelper helper = SMSPurchaseHelper.getInstance();

		// The SMS path depends on two flags: extraFlag or isMobile sends and notifies at once;
		// otherwise the phone number is bound first and the order is requested again through
		// getPaySmsInfo.
		boolean extraFlag = jsonObject.optBoolean("extraFlag");
		if (extraFlag) {
			helper.sendPay(jsonObject);
			helper.notifyPay(payType, jsonObject);
		} else {
			boolean isMobile = jsonObject.optBoolean("isMobile");
			if (isMobile) {
				helper.sendPay(jsonObject);
				helper.notifyPay(payType, jsonObject);
			} else {
				helper.startProgress(payInfo);

				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						getPaySmsInfo(payType, payInfo, payListener);
					}
				};

				JSONObject bindJson = jsonObject.optJSONObject("bindMobileInfo");
				// With no bindMobileInfo, only the progress is started and nothing is sent.
				if (bindJson != null) {
					String num = bindJson.optString("num");
					String code = bindJson.optString("code");

					// The ClientThread is started before the SMS is sent and receives the code
					// together with the runnable that calls getPaySmsInfo.
					new Thread(helper.new ClientThread(code, runnable, payInfo)).start();
					helper.sendSMS(num, code);
				}
			}
		}
	}

	/**
	 * 短代失败时调用话费支付
	 */
	public void payCarrierSdk(final PayOrderInfo payInfo,
			final RequestListener payListener) {
		// The stored carrier picks the carrier SDK pay type; PAY_TYPE_NULL falls back to the web
		// page, and any other type requests a new order as a non-fast purchase.
		int payType = PayHelper.getInstance().getPayTypeCarrier(carrier);
		if (payType == PayTypeConstants.PAY_TYPE_NULL) {
			payMoreType(payInfo, payListener);
		} else {
			DialogHelper.showPayLoading(context,true);
			PurchaseHelper.getInstance().getPayInfo(payType, payInfo,
					payListener, false);
		}
	}

	/**
	 * 更多支付方式, 转发支付网页
	 */
	public void payMoreType(final PayOrderInfo payInfo,
			final RequestListener payListener) {
		// Loading is hidden on the UI thread, because this can be reached from network callbacks.
		BaseHelper.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogHelper.hideLoading();
			}
		});

		// Third-party support wins, and opens the third-party dialog as a non-fast purchase;
		// without it, non-third-party mode opens the web page, and third-party mode only shows an
		// error toast.
		if (DecideUtils.isThirdPaySupport()) {
			payOppo(payInfo, payListener, false);
		} else if (!AppConfig.isThirdPay) {
			payWeb(getPayUrl(payInfo), payInfo, payListener);
		} else {
			BaseHelper.showToast(R.string.pay_error_tips);
		}
	}

	/**
	 * 网页支付
	 */
	private void payWeb(final String url, final PayOrderInfo payInfo,
			final RequestListener payListener) {
		// The dialog is built inside runOnUiThread, since payWeb is also called from network
		// callbacks.
		DialogHelper.hideLoading();

		BaseHelper.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ZenPayWebDialog dialog = new ZenPayWebDialog(context, url,
						payInfo, payListener);
				dialog.show();
			}
		});
	}

	/**
	 * 快速支付弹窗
	 */
	private void showFastBuyDialog(final PayOrderInfo payInfo,
			final DialogInterface.OnClickListener listener, final String tips) {
		DialogHelper.hideLoading();

		// Posted to the platform handler rather than shown directly; the "more" button exists only
		// outside third-party mode and passes a null listener, so that route reports no result.
		LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

			@Override
			public void run() {
				if (AppConfig.isThirdPay) {
					PayHelper.getInstance().showPayDialog(context, payInfo,
							listener, null, tips);
				} else {
					View.OnClickListener moreListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							payMoreType(payInfo, null);
						}
					};

					PayHelper.getInstance().showPayDialog(context, payInfo,
							listener, moreListener, tips);
				}
			}
		});
	}

	/**
	 * Returns null for every type except PAY_TYPE_UNI, and also when building the JSON fails.
	 */
	private String buildExtra(int payType) {
		String extra = null;

		switch (payType) {
		case PayTypeConstants.PAY_TYPE_UNI:
			JSONObject jsonObject = new JSONObject();
			try {
				String mac = BaseHelper.getLocalMacAddress();
				if (!TextUtils.isEmpty(mac)) {
					// Colons are removed, so "AA:BB:CC" becomes "AABBCC"; an empty or null MAC is
					// stored as it is.
					mac = mac.replaceAll(":", "");
				}

				jsonObject.put("appname", BaseHelper.getAppName());
				jsonObject.put("macaddress", mac);
				jsonObject.put("ipaddress",
						buildUniIp(BaseHelper.getLocalIPAddress()));
				jsonObject.put("imei", AppConfig.imei);

				PackageInfo packageInfo = BaseHelper.getPackageInfo();
				// appversion is left out when no package info is available.
				if (packageInfo != null) {
					jsonObject.put("appversion", packageInfo.versionName);
				}

				extra = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		return extra;
	}

	/**
	 * 根据payInfo生成支付信息
	 * 
	 * @param payInfo
	 *            支付内容
	 * @return String JSONObject 字符串
	 */
	public String buildPayInfo(PayOrderInfo payInfo) {
		// On a JSONException, the fields already put are returned and the rest are missing.
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("gameid", AppConfig.gameId);
			jsonObject.put("goodscount", payInfo.amount);
			jsonObject.put("goodsid", payInfo.productId);
			jsonObject.put("goodsname", payInfo.subject);
			jsonObject.put("note", payInfo.extra);
			jsonObject.put("preprice", payInfo.prePrice);
			jsonObject.put("price", payInfo.price);
			jsonObject.put("userid", LoginUserInfo.getInstance().userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * 将IP地址每段补齐为三位后拼接
	 */
	public static String buildUniIp(String ipaddress) {
		String[] args = ipaddress.replace(".", ",").split(",");
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			if (args[i].length() < 3) {
				for (int j = args[i].length(); j < 3; j++) {
					args[i] = "0" + args[i];
				}
			}
			buffer.append(args[i]);
		}
		return buffer.toString();
	}

	public void setContext(Context context) {
		this.context = context;
		// The same context is forwarded to ThirdPartyPay so that its SDK calls use it.
		ThirdPartyPay.getInstance().setContext(context);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 初始化支付配置信息
	 */
	public void initPayInfo(RequestListener requestListener) {
		ThirdPartyListener listener = setThirdListener();

		// paySupport is split on dots or commas and each part is parsed as an int; a non-numeric
		// or empty part throws NumberFormatException and stops the loop.
		String[] supportPayType = AppConfig.paySupport.replace(".", ",")
				.split(",");
		for (int i = 0; i < supportPayType.length; i++) {
			final String payTypeStr = supportPayType[i];
			int subPayType = Integer.parseInt(payTypeStr);

			// Type 1 (the web page) has no SDK; the types listed after it are still initialised.
			if (subPayType == PayTypeConstants.PAY_TYPE_ZG) {
				continue;
			}

			// A failing init is printed, and the config request below still runs for that type.
			try {
				ThirdPartyPay.getInstance().init(subPayType, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// TEL and ALI fetch no server config; every other type requests it with the caller's
			// listener.
			switch (subPayType) {
			case PayTypeConstants.PAY_TYPE_TEL:
			case PayTypeConstants.PAY_TYPE_ALI:
				break;
			default:
				getPayConfig(subPayType, requestListener);
				break;
			}
		}
	}

	/**
	 * 初始化特定SDK配置信息
	 */
	public void initSdkInfo(int payType, RequestListener requestListener) {

		// Unlike initPayInfo, this skips no type: it inits the given type and always fetches its
		// config.
		ThirdPartyListener listener = setThirdListener();
		try {
			ThirdPartyPay.getInstance().init(payType, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		getPayConfig(payType, requestListener);
	}

	/**
	 * 获取支付渠道配置信息
	 */
	public void getPayConfig(int payType, RequestListener requestListener) {
		// Without a listener, the default init listener is used with null payInfo, so the config
		// is stored but no payment starts.
		if (requestListener == null) {
			requestListener = setInitListener(payType, null, null);
		}

		NetworkParameters params = new NetworkParameters();
		params.add("PayType", payType);
		params.add("gameId", AppConfig.gameId);
		params.add("channel", AppConfig.channel);

		AsyncZenRunner.request(NetworkConfig.PAY_CONFIG_SERVER, params,
				"GET", requestListener);
	}

	/**
	 * 第三方支付回调接口
	 * 
	 * @return ThirdPartyListener 第三方支付回调
	 */
	private ThirdPartyListener setThirdListener() {
		// Each call builds a new listener, so initPayInfo shares one listener across all of its
		// types.
		ThirdPartyListener listener = new ThirdPartyListener() {
			@Override
			public void onError(final int payType, String errMsg) {
				if (!TextUtils.isEmpty(errMsg)) {
					BaseHelper.showToast(errMsg);
				} else {
					BaseHelper.showToast(R.string.pay_error_tips);
				}
			}

			@Override
			public void onComplete(int payType, PayOrderInfo payInfo) {
				// Only MM_SMS runs an order check; TEL and MM_SMS show a "sent" dialog instead of
				// the success toast.
				if (payType == PayTypeConstants.PAY_TYPE_MM_SMS) {
					checkOrder(payType, payInfo);
				}

				if (payType == PayTypeConstants.PAY_TYPE_TEL || payType == PayTypeConstants.PAY_TYPE_MM_SMS) {
					DialogHelper.showDialog(ResUtils
							.getString(R.string.pay_send));
				} else {
					BaseHelper.showToast(R.string.pay_success);
				}
			}

			@Override
			public void onCancel(int payType, PayOrderInfo payInfo) {
				DialogHelper.hideLoading();

				// In either third-party mode a cancel only shows a toast; otherwise, when payInfo
				// is known, the user is sent to the web page.
				if (AppConfig.isThirdPay || DecideUtils.isThirdPaySupport()) {
					BaseHelper.showToast(R.string.pay_cancel);
				} else {
					if (payInfo != null) {
						payMoreType(payInfo, null);
					}
				}
			}

			@Override
			public void onInitFailed(int payType, final PayOrderInfo payInfo,
					JSONObject orderInfo) {
				// TEL falls back to the web page; other types fetch their config again with a
				// listener that stores it and retries paySDK with the original order JSON.
				if (payType == PayTypeConstants.PAY_TYPE_TEL) {
					payMoreType(payInfo, null);
				} else {
					getPayConfig(payType,
							setInitListener(payType, payInfo, orderInfo));
				}
			}

			@Override
			public void onLoading(int payType) {
				// MM and MM_SMS show the pay loading, while other types show the progress_request
				// layout.
				if (payType != PayTypeConstants.PAY_TYPE_MM && payType != PayTypeConstants.PAY_TYPE_MM_SMS) {
					DialogHelper.showLoading(context,
							R.layout.progress_request, true);
				} else {
					DialogHelper.showPayLoading(context);
				}
			}

			@Override
			public void onDismiss(int payType) {
				DialogHelper.hideLoading();
			}

			@Override
			public void onComplete(int payType, final PayOrderInfo payInfo,
					final Runnable runnable) {
				// Only PAY_TYPE_GG acts here, passing payInfo.extra and the SDK's runnable to
				// GGPurchaseHelper.checkOrder.
				switch (payType) {
				case PayTypeConstants.PAY_TYPE_GG:
					GGPurchaseHelper.checkOrder(payInfo.extra, runnable);
					break;
				}
			}
		};

		return listener;
	}

	protected void checkOrder(final int payType, final PayOrderInfo payInfo) {
		if (payType == PayTypeConstants.PAY_TYPE_MM_SMS) {
			MMPurchaseHelper.checkOrder(payInfo.extra);
		}
	}

	/**
	 * Uses the same split and parse rules as initPayInfo, and runs one check for each MM_SMS entry
	 * in paySupport.
	 */
	public void checkMissOrder() {
		String[] supportPayType = AppConfig.paySupport.replace(".", ",")
				.split(",");
		for (int i = 0; i < supportPayType.length; i++) {
			final String payTypeStr = supportPayType[i];
			int payType = Integer.parseInt(payTypeStr);

			if (payType == PayTypeConstants.PAY_TYPE_MM_SMS) {
				MMPurchaseHelper.checkOrder();
			}
		}
	}

	/**
	 * 初始化支付平台回调接口
	 * 
	 * @return RequestListener 支付平台回调
	 */
	private RequestListener setInitListener(final int payType,
			final PayOrderInfo payInfo, final JSONObject orderInfo) {
		// A non-JSON response is logged and otherwise ignored; for a JSON one, the config is
		// stored on the UI thread and, when payInfo is known, the payment is retried.
		RequestListener requestListener = new RequestListener() {

			@Override
			public void onError(ZenException e) {
				BaseHelper.log(TAG, e.toString());
			}

			@Override
			public void onComplete(String msg) {
				BaseHelper.log("payConfig", msg);
				final JSONObject jsonObject = BaseHelper.string2JSON(msg);
				if (jsonObject != null) {
					BaseHelper.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ThirdPartyPay.getInstance().setJsonObject(payType,
									jsonObject);
						}
					});

					if (payInfo != null) {
						paySDK(payType, payInfo, orderInfo);
					}
				}
			}
		};

		return requestListener;
	}

}
