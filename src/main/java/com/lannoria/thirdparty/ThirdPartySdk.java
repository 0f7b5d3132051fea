/*
 * Integrates the game SDK with a payment or login SDK class chosen by AppConfig.payType and loaded
 * by reflection, alongside ads, a floating menu and lifecycle hooks. init either shows a network
 * retry dialog that reruns init, or appends a market channel, prepares purchase and ad helpers,
 * then completes through the reflectively loaded SDK when third-party pay is supported, or
 * completes at once and fetches an account limit. login optionally builds the floating menu once,
 * then hands off to ThirdPartyLauncher or a reflective login on the UI thread. The lifecycle
 * methods show, hide or release the menu, forward onResume and onPause to the loaded SDK, and use
 * isAppForeground to show an ad dialog when the app returns from the background.
 */
package com.lannoria.thirdparty;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.PayTypeConstants;
import com.lannoria.pay.ThirdPartyListener;
import com.lannoria.pay.ThirdPartyPay;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.ThirdSdkAdapter;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.LoginHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ad.AdHelper;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.sdk.menu.FloatingView;
import com.lannoria.sdk.menu.RayMenu;
import com.lannoria.thirdparty.pay.CMPurchaseHelper;
import com.lannoria.thirdparty.pay.PurchaseHelper;
import com.lannoria.util.DecideUtils;
import com.lannoria.util.ResUtils;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public class ThirdPartySdk extends ThirdSdkAdapter {

    /**
     * Paired by index with ITEM_TEXT; the index also becomes the position handled by
     * initFloatingView(Context, int, RequestListener), so reordering one array reorders menu
     * actions. The menu loop runs over this array's length and indexes ITEM_TEXT, so both must be
     * the same length.
     */
    private static final int[] ITEM_DRAWABLES = {R.drawable.composer_phone, R.drawable.composer_bbs, R.drawable.composer_update, R.drawable.composer_game, R.drawable.composer_account};
    private static final String[] ITEM_TEXT = {"客服", "论坛", "更新", "游戏", "安全"};
    private FloatingView mFloatingView;
    private RayMenu rayMenu;
    protected static final String TAG = "365you";
    /**
     * Read as a classpath resource in buildMarketChannel; its "channel" tag value is appended to
     * AppConfig.channel.
     */
    protected static final String MM_CHANNEL_FILE = "mmiap.xml";
    ThirdPartyListener thirdPartyListener;

    @Override
    public void init(Context context, RequestListener onInitListener) {
        super.init(context, onInitListener);
        AppConfig.setAppInfo(context);
        // When offline nothing else in init runs; the dialog's retry button calls init again, so
        // the whole sequence restarts once connected.
        if (!BaseHelper.isConnected()) {
            checkNetwork(context, onInitListener);
        } else {
            buildMarketChannel();

            PurchaseHelper.getInstance().setContext(context);
            PurchaseHelper.getInstance().initPayInfo(null);

            if (AppConfig.giveBonus) {
                AdHelper.getInstance().bonusAdEntry();
            }
            // Ads are set up only on wifi with receiveBonus on; exit, onResume and onStop test the
            // same pair of conditions.
            if (AppConfig.receiveBonus && BaseHelper.isWifiConnect()) {
                AdHelper.getInstance().setContext(context);
                AdHelper.getInstance().init();
            }

            // Two completion paths: with third-party pay, onInitListener is not completed here but
            // later by the reflectively loaded SDK or by the error path of buildInitListener;
            // otherwise it is completed with null immediately, before the account limit request
            // below is even sent.
            if (DecideUtils.isThirdPaySupport()) {
                PurchaseHelper.getInstance().getPayConfig(AppConfig.payType,
                        buildInitListener(context, onInitListener));
            } else {
                LoginHelper.copyUserInfo();
                if (onInitListener != null) {
                    onInitListener.onComplete(null);
                }
                initSdkConfig();
            }
        }
    }

    private void initSdkConfig() {
        NetworkParameters params = new NetworkParameters();
        params.add("gameId", AppConfig.gameId);
        params.add("version", AppConfig.versionName);
        params.add("channel", AppConfig.channel2nd);
        params.add("sdkVersion", AppConfig.sdkVersion);

        // Errors are ignored, so a failed request leaves AppConfig.accountLimit at its prior
        // value.
        AsyncZenRunner.request(NetworkConfig.SDK_CONFIG_SERVER, params, "GET", new RequestListener() {

            @Override
            public void onError(ZenException e) {
            }

            @Override
            public void onComplete(String response) {
                JSONObject initJson = BaseHelper.string2JSON(response);
                if (initJson != null) {
                    // A parsed response without the key sets the limit to 2; an unparseable
                    // response leaves it unchanged.
                    AppConfig.accountLimit = initJson.optInt("accountLimit", 2);
                }
            }
        });
    }

    private RequestListener buildInitListener(final Context context,
                                              final RequestListener onInitListener) {

        RequestListener listener = new RequestListener() {

            @Override
            public void onError(ZenException e) {
                BaseHelper.showToast(R.string.init_sdk_failed);
                if (onInitListener != null) {
                    onInitListener.onError(e);
                }
            }

            // A response that does not parse as JSON, or an initSdk that throws, is routed to
            // onError, which shows a toast and tells the init listener.
            @Override
            public void onComplete(String response) {
                JSONObject initJson = BaseHelper.string2JSON(response);
                if (initJson == null) {
                    // Passes a null exception, so onInitListener.onError receives null rather than
                    // a ZenException in this case.
                    onError(null);
                } else {
                    try {
                        initSdk(context, initJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onError(null);
                    }
                }
            }
        };
        return listener;
    }

    /**
     * Resolves the SDK class for AppConfig.payType, calls its init with the inherited
     * onInitListener field (this method has no listener parameter), then posts initSDK with the
     * server config to the UI thread. Any reflection failure is thrown to the caller, which prints
     * it and reports the init as failed.
     */
    private void initSdk(final Context context, final JSONObject initJson) throws Exception {
        // Both switch branches in getSdkClass set a non-empty name, so this is either a class or a
        // ClassNotFoundException thrown to the caller.
        final Class<?> sdkClass = getSdkClass(AppConfig.payType);
        if (sdkClass != null) {
            // getInstance is static, so the receiver passed to invoke is ignored and the call
            // returns the SDK singleton.
            Method method = sdkClass.getMethod("getInstance");
            final Object object = method.invoke(sdkClass);

            Method initMethod = sdkClass.getMethod("init", Context.class, RequestListener.class);
            // init runs on the calling thread and finishes before initSDK is queued, so the SDK
            // always sees init before initSDK.
            initMethod.invoke(object, context, onInitListener);

            BaseHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Method initSdkMethod = sdkClass.getMethod("initSDK", JSONObject.class);
                        initSdkMethod.invoke(object, initJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * When third-party pay is off, type 1 is passed, which takes the default branch and loads the
     * lannoria class. Login itself always runs on the UI thread, and its exceptions are printed,
     * not reported.
     */
    private void loginSdk(final Context context, final boolean isAutoLogin,
                          final RequestListener listener) throws Exception {

        final Class<?> sdkClass;
        if (DecideUtils.isThirdPaySupport()) {
            sdkClass = getSdkClass(AppConfig.payType);
        } else {
            sdkClass = getSdkClass(PayTypeConstants.PAY_TYPE_ZG);
        }
        if (sdkClass != null) {
            // The singleton is fetched on the calling thread, so a missing class or method here
            // reaches login's catch and becomes error 305; failures inside the posted login are
            // only printed and the listener is not told.
            Method method = sdkClass.getMethod("getInstance");
            final Object object = method.invoke(sdkClass);

            BaseHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Method loginSdkMethod = sdkClass.getMethod("login", Context.class,
                                boolean.class, RequestListener.class);
                        loginSdkMethod.invoke(object, context, isAutoLogin, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * payType 22 maps to "com.nearme.sdk.ThirdPartySdk" and every other value to
     * "com.lannoria.sdk.ThirdPartySdk". Class.forName throws ClassNotFoundException when that class
     * is not packaged.
     */
    private Class<?> getSdkClass(int payType) throws ClassNotFoundException {
        // Builds "com." + name + ".sdk.ThirdPartySdk"; for the default branch that gives
        // "com.lannoria.sdk.ThirdPartySdk".
        StringBuffer buffer = new StringBuffer();
        buffer.append("com").append(".");
        Class<?> sdkClass = null;
        String sdkName;
        switch (payType) {
            case PayTypeConstants.PAY_TYPE_OPPO:
                sdkName = "nearme";
                break;
            default:
                sdkName = "lannoria";
                break;
        }
        if (!TextUtils.isEmpty(sdkName)) {
            buffer.append(sdkName);
            buffer.append(".").append("sdk");
            buffer.append(".").append("ThirdPartySdk");
            sdkClass = Class.forName(buffer.toString());
        }
        return sdkClass;
    }

    /**
     * Builds one RayMenu row per ITEM_DRAWABLES entry, wraps the menu in a FloatingView and shows
     * it; runs on the UI thread because it inflates and shows views.
     */
    private void initFloatingView(final Context context, final RequestListener onLoginListener) {
        int itemCount = ITEM_DRAWABLES.length;
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rayMenu = (RayMenu) layoutInflater.inflate(R.layout.ray_menu_view, null);
        for (int i = 0; i < itemCount; i++) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.ray_menu_item,
                    null);
            ImageView iv_image = (ImageView) linearLayout.findViewById(R.id.iv_menu);
            TextView tv_text = (TextView) linearLayout.findViewById(R.id.tv_menu);
            iv_image.setImageResource(ITEM_DRAWABLES[i]);
            tv_text.setText(ITEM_TEXT[i]);

            // The loop variable is copied to a final local so each anonymous click listener keeps
            // its own index.
            final int position = i;
            rayMenu.addItem(linearLayout, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    initFloatingView(context, position, onLoginListener);
                }
            });
        }
        // Kept in a field so login builds the menu only once, and so onResume, onPause and
        // onDestroy can show, hide and release it.
        mFloatingView = new FloatingView(context);

        mFloatingView.setContentView(rayMenu);
        mFloatingView.show();

        // Expand the menu after a delay, then poll until the update version is known.
        LannoRiaPlatform.getInstance().getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // One second after showing, the menu expands; a second later the inner runnable
                // starts polling once per second and keeps rescheduling itself until
                // AppConfig.updateVersionName is non-null, then calls checkNoticeVisible once.
                rayMenu.showoff();

                rayMenu.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (null != AppConfig.updateVersionName) {
                            rayMenu.checkNoticeVisible();
                        } else {
                            rayMenu.postDelayed(this, 1 * 1000);
                        }
                    }
                }, 1 * 1000);
            }
        }, 1 * 1000);
    }

    /**
     * Handles a menu tap by position: 0 contact dialog, 1 web dialog for AppConfig.bbs, 2 update
     * check, 3 browser to AppConfig.game, 4 account security; any other value does nothing.
     */
    protected void initFloatingView(final Context context, final int position,
                                    final RequestListener onLoginListener) {
        switch (position) {
            case 0:
                DialogHelper.showContact(context);
                break;
            case 1:
                DialogHelper.showWebDialog(AppConfig.bbs);
                break;
            case 2:
                LannoRiaPlatform.getInstance().checkUpdate(NetworkConfig.UPDATE_SERVER, true);
                break;
            case 3:
                BaseHelper.gotoBrowsers(AppConfig.game);
                break;
            case 4:
                // An already bound mobile account only gets a toast with the number formatted into
                // the bind_mobile_already string; otherwise the bind dialog opens.
                if (LoginUserInfo.getInstance().isMobileAccount) {
                    String tips = String.format(context.getString(R.string.bind_mobile_already),
                            LoginUserInfo.getInstance().mobile);
                    BaseHelper.showToast(tips);
                } else {
                    DialogHelper.showAccountBind(context);
                }
                break;
        }
    }

    private void buildMarketChannel() {
        try {
            // The file is looked up through the class loader of mContext's class, so mContext must
            // be set before init reaches this call.
            InputStream is = mContext.getClass().getClassLoader()
                    .getResourceAsStream(MM_CHANNEL_FILE);
            String mmChannelID = BaseHelper.parserXmlByTag(BaseHelper.convertStreamToString(is),
                    "channel");
            if (!TextUtils.isEmpty(mmChannelID)) {
                // String.valueOf turns a null channel into "null"; for example, channel "1001"
                // with tag value "mm01" becomes "1001.mm01". An empty tag value leaves the channel
                // unchanged, and any exception is printed with the channel left as it was.
                AppConfig.channel = new StringBuilder(String.valueOf(AppConfig.channel)).append(".")
                        .append(mmChannelID).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void login(final Context context, boolean isAutoLogin,
                      final RequestListener onLoginListener) {
        // The loading dialog is shown only for manual login; it is hidden 1.5 seconds later on the
        // SDK path, but not on the ThirdPartyLauncher path.
        if (!isAutoLogin) {
            DialogHelper.showLoading(context);
        }

        // The floating menu is built only when enabled, not yet created and third-party pay is
        // off, and it is posted to the UI thread because login may be called elsewhere.
        if (AppConfig.isFloating && null == mFloatingView && !DecideUtils.isThirdPaySupport()) {
            BaseHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initFloatingView(context, onLoginListener);
                }
            });
        }

        if (ThirdPartyLauncher.isThirdLogin) {
            ThirdPartyLauncher.loginThirdParty(context, onLoginListener);
        } else {
            try {
                loginSdk(context, isAutoLogin, onLoginListener);
            } catch (Exception e) {
                e.printStackTrace();
                if (onLoginListener != null) {
                    // Reflection failures found before the UI-thread post are reported as error
                    // code 305 with the exception text.
                    onLoginListener.onError(new ZenException(305, e.toString()));
                }
            }

            if (!isAutoLogin) {
                LannoRiaPlatform.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.hideLoading();
                    }
                }, 1500);
            }
        }
    }

    @Override
    public void logout(boolean cancelAutoLogin, RequestListener listener) {
    }

    public void pay(Context context, PayOrderInfo payInfo, RequestListener payListener,
                    Boolean isFastBuy) {
        // The pay loading dialog is shown before PurchaseHelper picks the pay type; hiding it is
        // left to code past getPayType.
        DialogHelper.showPayLoading(context);

        PurchaseHelper.getInstance().setContext(context);
        PurchaseHelper.getInstance().getPayType(payInfo, payListener, isFastBuy);
    }

    @Override
    public boolean update() {
        return false;
    }

    @Override
    public boolean exit() {
        // Returns true when the ad exit dialog is shown, or when isDouniuCMPay is set without that
        // dialog; false otherwise.
        boolean result = true;
        if (BaseHelper.isWifiConnect() && AppConfig.receiveBonus) {
            AdHelper.getInstance().showAdExitDialog();
        } else {
            if (!AppConfig.isDouniuCMPay) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Starts true; onStop clears it when the app has gone to the background under wifi with
     * receiveBonus, and the next onResume under the same conditions shows the ad dialog once and
     * sets it back.
     */
    private boolean isAppForeground = true;

    public void onWindowFocusChanged() {
        if (null != rayMenu) {
            // Recomputes the menu's width after focus changes, when the view has been laid out.
            rayMenu.initWidth();
        }
    }

    public void onResume() {
        if (null != mFloatingView) {
            mFloatingView.show();
        }
        // The ad dialog appears only on a resume that follows an onStop which saw the app leave
        // the foreground.
        if (BaseHelper.isWifiConnect() && AppConfig.receiveBonus && !isAppForeground) {
            isAppForeground = true;
            AdHelper.getInstance().showAdDialog();
        }

        if (DecideUtils.isThirdPaySupport()) {
            // Forwarded by name through invoke, so the loaded SDK class must expose a public
            // no-argument onResume; failures are only printed.
            invoke("onResume");
        }
    }

    public void onPause() {
        if (null != mFloatingView) {
            mFloatingView.hide();
        }

        if (DecideUtils.isThirdPaySupport()) {
            invoke("onPause");
        }
    }

    public void onStop() {
        if (BaseHelper.isWifiConnect() && AppConfig.receiveBonus && !isAppOnForeground()) {
            isAppForeground = false;
        }
    }

    public void onDestroy() {
        // Clears pending CM pay messages, forwards onDestroy to the PAY_TYPE_GG pay type, then
        // releases the floating view if one was built.
        CMPurchaseHelper.removeCMPayMsg();
        ThirdPartyPay.getInstance().invoke(PayTypeConstants.PAY_TYPE_GG, "onDestroy");
        if (null != mFloatingView) {
            mFloatingView.release();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The context is set before forwarding so the pay handler sees the current mContext when
        // it processes the result.
        ThirdPartyPay.getInstance().setContext(mContext);
        ThirdPartyPay.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Calls a public no-argument method of the given name on the loaded SDK singleton; a missing
     * class or method, or an exception inside the method, is printed and not rethrown.
     */
    public void invoke(String name) {
        try {
            Class<?> sdkClass = getSdkClass(AppConfig.payType);
            if (sdkClass != null) {
                Method method = sdkClass.getMethod("getInstance");
                Object object = method.invoke(sdkClass);

                Method namedMethod = sdkClass.getMethod(name);
                namedMethod.invoke(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkNetwork(final Context context, final RequestListener onInitListener) {
        String netTips = ResUtils.getString(R.string.network_setting);
        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setMessage(netTips);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (BaseHelper.isConnected()) {
                    // Retry reruns init only when connected and dismisses the dialog after init
                    // starts; otherwise it shows a toast and the dialog stays open.
                    init(context, onInitListener);
                    dialog.dismiss();
                } else {
                    BaseHelper.showToast(R.string.network_retry);
                }
            }
        });
        builder.setNegativeButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system wireless settings without closing the dialog, so the user
                // returns to it and presses retry.
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                context.startActivity(intent);
            }
        });

        // The dialog cannot be dismissed by touch or back; it closes only through retry once
        // connected, or through cancel, which exits through the platform.
        builder.setCancelable(false);
        builder.setDismissable(false);
        // Together with the cancel listener below, the visible cancel button is the way to leave
        // the dialog while offline, and it exits the platform.
        builder.setCancelButtonVisibility(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                LannoRiaPlatform.getInstance().exit();
            }
        });
        builder.create().show();
    }

    /**
     * Reports whether a running process with this app's package name has IMPORTANCE_FOREGROUND; a
     * null process list gives false.
     */
    public boolean isAppOnForeground() {
        boolean result = false;
        ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = mContext.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return result;

        // The loop does not stop at the first match, so the result is true if any matching entry
        // is in the foreground.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                result = true;
            }
        }
        return result;
    }
}
