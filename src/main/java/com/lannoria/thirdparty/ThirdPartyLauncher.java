package com.lannoria.thirdparty;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.LoginHelper;

/**
 * 第三方登录(设置 LR_THIRD_LOGIN)
 */
public class ThirdPartyLauncher {

    // 首次使用时(AppConfig.setAppInfo 之后)读取设置
    public static boolean isThirdLogin = readThirdLogin();

    private static boolean readThirdLogin() {
        Context context = AppConfig.mContext;
        if (context == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("LR_THIRD_LOGIN", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 以设备(imei)登录, 结果同帐号登录: 成功时 onComplete 收到用户数据的JSON字符串
     */
    public static void loginThirdParty(Context context, final RequestListener listener) {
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
