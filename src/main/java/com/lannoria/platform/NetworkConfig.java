/*
 * Holds the server endpoint URLs as static strings, each one a fixed path on a single base address
 * set by setServer. They stay null until assigned.
 */
package com.lannoria.platform;

/**
 * 服务器地址. 各地址为同一服务器(设置 LR_SERVER)下的路径, 由 AppConfig.setAppInfo 调用 setServer 设置.
 */
public class NetworkConfig {

    public static String ACCOUNT_WEB_SERVER;
    public static String ACCOUNT_SMS_SERVER;
    public static String LOGIN_SERVER;
    public static String AD_CFG_SERVER;
    public static String AD_REQUEST_SERVER;
    public static String AD_AVAILABLE_SERVER;
    public static String AD_PAY_SERVER;
    public static String SDK_CONFIG_SERVER;
    public static String UPDATE_SERVER;
    public static String SMS_NOTIFY_SERVER;
    public static String PAY_WEB_SERVER;
    public static String PAY_TYPE_SERVER;
    public static String PAY_ORDER_SERVER;
    public static String PAY_CONFIG_SERVER;
    public static String GG_PAY_SERVER;
    public static String CM_PAY_SERVER;

    /**
     * @param base 服务器地址, 如 "http://127.0.0.1:18080" (结尾的 "/" 会去掉)
     */
    public static void setServer(String base) {
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // All sixteen URLs are reassigned together, so calling setServer again moves every
        // endpoint to the new base.
        ACCOUNT_WEB_SERVER = base + "/account/web";
        ACCOUNT_SMS_SERVER = base + "/account/sms";
        LOGIN_SERVER = base + "/account/login";
        AD_CFG_SERVER = base + "/ad/config";
        AD_REQUEST_SERVER = base + "/ad/request";
        AD_AVAILABLE_SERVER = base + "/ad/available";
        AD_PAY_SERVER = base + "/ad/bonus";
        SDK_CONFIG_SERVER = base + "/sdk/config";
        UPDATE_SERVER = base + "/update";
        SMS_NOTIFY_SERVER = base + "/pay/sms/notify";
        PAY_WEB_SERVER = base + "/pay/web";
        PAY_TYPE_SERVER = base + "/pay/type";
        PAY_ORDER_SERVER = base + "/pay/order";
        PAY_CONFIG_SERVER = base + "/pay/config";
        GG_PAY_SERVER = base + "/pay/gg";
        CM_PAY_SERVER = base + "/pay/cm";
    }
}
