/*
 * Loads the app's settings from the application meta-data in the manifest into static fields,
 * which other classes then read directly. setAppInfo must run before any of those fields are used.
 * It also stores the context that BaseHelper's helpers use. It points NetworkConfig at LR_SERVER
 * when that key is set, sets ThirdPartyLauncher.isThirdLogin, and reads the version name and
 * device id. A missing key leaves a string field null, an int field 0 and a boolean field false.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lannoria.thirdparty.ThirdPartyLauncher;

/**
 * 应用配置. setAppInfo 从 AndroidManifest 的 application meta-data 读取各项设置.
 */
public class AppConfig {

    /**
     * The context given to setAppInfo. BaseHelper reads it for toasts, network and telephony
     * queries and package info.
     */
    public static Context mContext;

    /**
     * Null when LR_GAME_ID is absent. A numeric value is stored in its string form, for example
     * 1001 becomes "1001".
     */
    public static String gameId;

    public static String channel;

    public static String channel2nd;

    /** 主支付方式 */
    public static int payType;

    /** 支持的支付方式, 如 "2.33" */
    public static String paySupport;

    /**
     * Comes from the installed package info, not from meta-data. It stays unchanged if the package
     * info can't be read.
     */
    public static String versionName;

    public static String sdkVersion;

    public static String payVersion;

    /** 设备号, 取不到时为空串 */
    public static String imei;

    /**
     * This and the boolean flags below are false when their key is absent or its value isn't a
     * Boolean or the text "true".
     */
    public static boolean international;

    public static boolean isThirdPay;

    public static boolean isDouniuCMPay;

    public static boolean receiveBonus;

    public static boolean giveBonus;

    public static boolean isFloating;

    public static String bbs;

    public static String game;

    /** 服务器上的最新版本, 未取到时为 null */
    public static volatile String updateVersionName;

    /** 本机可保存的帐号数, 由服务器 SDK 配置更新 */
    public static int accountLimit = 2;

    /** 短信网关地址(LR_SMS_GATEWAY), 未设置时为 null */
    public static String smsGateway;

    public static void setAppInfo(Context context) {
        // Set first because BaseHelper.getPackageInfo, called further down, reads
        // AppConfig.mContext and returns null while it is unset.
        mContext = context;

        Bundle metaData = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // When the app has no meta-data, an empty Bundle makes every lookup below return its
        // default instead of failing on null.
        if (metaData == null) {
            metaData = new Bundle();
        }

        gameId = getString(metaData, "LR_GAME_ID");
        channel = getString(metaData, "LR_CHANNEL");
        channel2nd = getString(metaData, "LR_CHANNEL_2ND");
        payType = getInt(metaData, "LR_PAY_TYPE");
        paySupport = getString(metaData, "LR_PAY_SUPPORT");
        sdkVersion = getString(metaData, "LR_SDK_VERSION");
        payVersion = getString(metaData, "LR_PAY_VERSION");
        international = getBoolean(metaData, "LR_INTERNATIONAL");
        isThirdPay = getBoolean(metaData, "LR_THIRD_PAY");
        isDouniuCMPay = getBoolean(metaData, "LR_DOUNIU_CM_PAY");
        receiveBonus = getBoolean(metaData, "LR_RECEIVE_BONUS");
        giveBonus = getBoolean(metaData, "LR_GIVE_BONUS");
        isFloating = getBoolean(metaData, "LR_FLOATING");
        ThirdPartyLauncher.isThirdLogin = getBoolean(metaData, "LR_THIRD_LOGIN");
        bbs = getString(metaData, "LR_BBS");
        game = getString(metaData, "LR_GAME");
        smsGateway = getString(metaData, "LR_SMS_GATEWAY");

        String server = getString(metaData, "LR_SERVER");
        // Only a non-empty LR_SERVER changes the endpoints; otherwise the NetworkConfig URLs keep
        // whatever values they already had.
        if (!TextUtils.isEmpty(server)) {
            NetworkConfig.setServer(server);
        }

        PackageInfo packageInfo = BaseHelper.getPackageInfo();
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }

        imei = readImei(context);
    }

    /**
     * 数字样的值会被读成 Integer/Float, 一律按字符串取; 未设置时为 null.
     */
    private static String getString(Bundle metaData, String name) {
        Object value = metaData.get(name);
        // Bundle.get returns the typed object, so an integer entry 1001 becomes "1001" and
        // surrounding spaces are trimmed.
        return value == null ? null : String.valueOf(value).trim();
    }

    private static int getInt(Bundle metaData, String name) {
        Object value = metaData.get(name);
        // A Float entry is truncated by intValue, so 2.5 gives 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // A string such as " 3 " parses to 3. Unparsable text is logged and falls through
                // to 0.
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private static boolean getBoolean(Bundle metaData, String name) {
        Object value = metaData.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // The string "true" in any letter case gives true. Anything else gives false, including
        // the integer 1, which becomes "1".
        return value != null && Boolean.parseBoolean(String.valueOf(value).trim());
    }

    /**
     * 没有权限或没有电话功能时取不到设备号, 此时为空串.
     */
    private static String readImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // getDeviceId can return null, which falls through to the empty string.
                String deviceId = tm.getDeviceId();
                if (deviceId != null) {
                    return deviceId;
                }
            }
        } catch (SecurityException e) {
            // A missing phone permission lands here. Other runtime failures are caught separately
            // below. Both are only logged.
            BaseHelper.log("AppConfig", "imei: " + e.getMessage());
        } catch (RuntimeException e) {
            BaseHelper.log("AppConfig", "imei: " + e);
        }
        return "";
    }
}
