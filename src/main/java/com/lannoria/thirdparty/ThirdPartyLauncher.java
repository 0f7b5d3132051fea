/*
 * Starts a login with null credentials and relays the result to the caller. The shared loading
 * dialog is hidden first, on both success and error. A null listener is allowed, and the loading
 * dialog is still hidden.
 */
package com.lannoria.thirdparty;

import android.content.Context;

import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.LoginHelper;

/**
 * 第三方登录(设置 LR_THIRD_LOGIN)
 */
public class ThirdPartyLauncher {

    // 设置 LR_THIRD_LOGIN, 由 AppConfig.setAppInfo 读取
    public static boolean isThirdLogin;

    /**
     * 以设备(imei)登录, 结果同帐号登录: 成功时 onComplete 收到用户数据的JSON字符串
     */
    public static void loginThirdParty(Context context, final RequestListener listener) {
        // The inner listener adapts both single-argument callbacks and forwards the data or
        // exception unchanged.
        LoginHelper.requestLogin(null, null, new RequestListener() {
            @Override
            public void onComplete(String data) {
                // 手动登录时调用方显示的加载框
                DialogHelper.hideLoading();
                if (listener != null) {
                    listener.onComplete(data);
                }
            }

            @Override
            public void onError(ZenException e) {
                DialogHelper.hideLoading();
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }
}
