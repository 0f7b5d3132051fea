/*
 * Provides the game's single shared entry point. It creates a ThirdPartySdk in init and forwards
 * login, logout, pay, exit and the Activity lifecycle calls to it, along with the stored context.
 * setContext must come before init, and init before login, logout or pay, which use thirdPartySdk
 * without a null check. exit() and the lifecycle methods check for null instead. After a
 * successful init it checks for updates silently. checkUpdate records the server's version in
 * AppConfig and shows a dialog on the main thread when that version is newer.
 */
package com.lannoria.platform;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.R;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.thirdparty.ThirdPartySdk;

import org.json.JSONObject;

/**
 * 游戏调用的平台入口(单例): 初始化、登录、支付、退出、更新, 并把 Activity 的生命周期转交给 ThirdPartySdk.
 */
public class LannoRiaPlatform {

    private static final String TAG = "LannoRiaPlatform";

    /**
     * Created lazily in getInstance. The method is synchronized, so concurrent first calls share
     * one instance.
     */
    private static LannoRiaPlatform sInstance;

    private Handler handler;

    /** 游戏的 Activity */
    private Context context;

    /**
     * Null until init runs. Each init call replaces it with a new instance.
     */
    private ThirdPartySdk thirdPartySdk;

    /** 主线程上的 Handler */
    public class ZenHandler extends Handler {
        public ZenHandler() {
            // Bound to the main looper, so its messages run on the UI thread whichever thread
            // creates it.
            super(Looper.getMainLooper());
        }
    }

    public static synchronized LannoRiaPlatform getInstance() {
        if (sInstance == null) {
            sInstance = new LannoRiaPlatform();
        }
        return sInstance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** 未设置时建一个主线程上的 ZenHandler */
    public synchronized Handler getHandler() {
        // Synchronized so concurrent first calls create only one default handler. setHandler can
        // still replace it.
        if (handler == null) {
            handler = new ZenHandler();
        }
        return handler;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * 初始化 SDK, 完成后回调 listener; 随后静默检查一次更新, 以取得 AppConfig.updateVersionName.
     */
    public void init(final RequestListener listener) {
        thirdPartySdk = new ThirdPartySdk();
        thirdPartySdk.init(context, new RequestListener() {

            @Override
            public void onComplete(String response) {
                BaseHelper.log(TAG, "init complete");
                // The game's listener runs before the update check starts.
                listener.onComplete(response);
                // With showNone false, a failed request or a missing version shows nothing, but a
                // newer version still shows the dialog.
                checkUpdate(NetworkConfig.UPDATE_SERVER, false);
            }

            @Override
            public void onError(ZenException e) {
                BaseHelper.log(TAG, "init failed: " + e);
                listener.onError(e);
            }
        });
    }

    public void login(boolean isAutoLogin, RequestListener listener) {
        thirdPartySdk.login(context, isAutoLogin, listener);
    }

    public void logout(boolean cancelAutoLogin, RequestListener listener) {
        thirdPartySdk.logout(cancelAutoLogin, listener);
    }

    public void pay(PayOrderInfo payInfo, RequestListener payListener, Boolean isFastBuy) {
        thirdPartySdk.pay(context, payInfo, payListener, isFastBuy);
    }

    /**
     * SDK 未接管退出(如未显示退出广告)时直接退出.
     */
    public void exit() {
        // Exits directly when init hasn't run or when the SDK's exit returns false.
        if (thirdPartySdk == null || !thirdPartySdk.exit()) {
            exit(1);
        }
    }

    /**
     * 结束 Activity 并结束进程.
     */
    public void exit(int code) {
        BaseHelper.log(TAG, "exit " + code);
        // The code is only written to the log. The Activity is finished only when context is an
        // Activity, and the process is killed in every case.
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        Process.killProcess(Process.myPid());
    }

    /**
     * 向更新服务器查询最新版本并记入 AppConfig.updateVersionName; 比当前版本新时弹出更新对话框,
     * 按钮在浏览器中打开下载地址.
     *
     * @param showNone 为 true 时, 没有新版本或请求失败也给出提示
     */
    public void checkUpdate(String url, final boolean showNone) {
        NetworkParameters params = new NetworkParameters();
        params.add("gameId", AppConfig.gameId);
        params.add("channel", AppConfig.channel);
        params.add("version", AppConfig.versionName);

        // A GET request carrying gameId, channel and the installed version.
        AsyncZenRunner.request(url, params, "GET", new RequestListener() {

            @Override
            public void onError(ZenException e) {
                BaseHelper.log(TAG, "update: " + e);
                if (showNone) {
                    BaseHelper.handlerError(context, e.getErrorCode());
                }
            }

            @Override
            public void onComplete(String response) {
                JSONObject json = BaseHelper.string2JSON(response);
                // Success needs parsable JSON, "ret" equal to 1 and a "data" object. optInt gives
                // 0 when "ret" is missing, which counts as failure.
                JSONObject data = json == null || json.optInt("ret") != 1 ? null : json.optJSONObject("data");
                // optString gives "" for a missing key, which the empty check below treats like no
                // version.
                String newVersion = data == null ? null : data.optString("versionName");
                if (TextUtils.isEmpty(newVersion)) {
                    BaseHelper.log(TAG, "update: " + response);
                    if (showNone) {
                        BaseHelper.showToast(R.string.update_null);
                    }
                    return;
                }
                // Recorded even when the server's version is not newer than the installed one.
                AppConfig.updateVersionName = newVersion;

                // For example, server "1.10" against installed "1.9" gives 1, so the dialog shows.
                // Equal versions give 0 and only a toast when showNone is set. A null installed
                // version also gives 1.
                if (BaseHelper.compareVersion(newVersion, AppConfig.versionName) > 0) {
                    showUpdateDialog(newVersion, data.optString("url"));
                } else if (showNone) {
                    BaseHelper.showToast(R.string.update_null);
                }
            }
        });
    }

    private void showUpdateDialog(final String newVersion, final String downloadUrl) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // context is read when the runnable runs, after the network reply.
                if (context == null) {
                    return;
                }
                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
                builder.setMessage("发现新版本 " + newVersion + ", 是否更新?");
                builder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // gotoBrowsers ignores an empty URL, so a reply without "url" makes the
                        // button do nothing.
                        BaseHelper.gotoBrowsers(downloadUrl);
                    }
                });
                builder.create().show();
            }
        });
    }

    // /////////////////////// 生命周期 //////////////////////////////

    public void onResume() {
        if (thirdPartySdk != null) {
            thirdPartySdk.onResume();
        }
    }

    public void onPause() {
        if (thirdPartySdk != null) {
            thirdPartySdk.onPause();
        }
    }

    public void onStop() {
        if (thirdPartySdk != null) {
            thirdPartySdk.onStop();
        }
    }

    public void onDestroy() {
        if (thirdPartySdk != null) {
            thirdPartySdk.onDestroy();
        }
    }

    public void onWindowFocusChanged() {
        if (thirdPartySdk != null) {
            thirdPartySdk.onWindowFocusChanged();
        }
    }

    /**
     * Results reach the SDK only after init has created it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (thirdPartySdk != null) {
            thirdPartySdk.onActivityResult(requestCode, resultCode, data);
        }
    }
}
