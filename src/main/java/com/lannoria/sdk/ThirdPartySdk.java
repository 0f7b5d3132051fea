/*
 * Entry point for own-account login, kept as a lazily created singleton. login either retries the
 * recently saved account in the background or opens LoginActivity. startLoginActivity stores the
 * caller's listener in the static loginListener that LoginActivity reports to, so that field is
 * set before the activity starts.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.util.PreferencesUtils;

/**
 * 自有帐号登录(由 com.lannoria.thirdparty.ThirdPartySdk 反射调用)
 */
public class ThirdPartySdk {
    private static ThirdPartySdk sInstance;

    // 登录界面完成登录后回调的监听
    static RequestListener loginListener;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized ThirdPartySdk getInstance() {
        if (sInstance == null) {
            sInstance = new ThirdPartySdk();
        }
        return sInstance;
    }

    /**
     * 自动登录时用最近登录的帐号登录, 失败或没有帐号时打开登录界面
     */
    public void login(final Context context, boolean isAutoLogin, final RequestListener listener) {
        PreferencesUtils p = PreferencesUtils.getInstance();
        String account = p.getString(AccountHelper.RECENT_ACCOUNT, "");
        String password = p.getString(AccountHelper.RECENT_PASSWORD, "");

        // An empty saved account sends the user to the login screen even when auto login is
        // requested.
        if (isAutoLogin && !TextUtils.isEmpty(account)) {
            LoginHelper.requestLogin(account, password, new RequestListener() {
                @Override
                public void onComplete(String data) {
                    if (listener != null) {
                        // After a successful auto login the login screen is never shown; the data
                        // goes straight to the caller.
                        listener.onComplete(data);
                    }
                }

                @Override
                public void onError(ZenException e) {
                    // 失败回调在请求线程上, 回到UI线程打开登录界面
                    BaseHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startLoginActivity(context, listener);
                        }
                    });
                }
            });
        } else {
            startLoginActivity(context, listener);
        }
    }

    private void startLoginActivity(Context context, RequestListener listener) {
        // Set before startActivity so the listener is in place before LoginActivity can complete a
        // login.
        loginListener = listener;
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
