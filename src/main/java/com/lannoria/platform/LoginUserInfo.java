/*
 * Holds the logged-in user's fields in one lazily created shared instance. getInstance is
 * synchronized so concurrent first calls get the same object.
 */
package com.lannoria.platform;

/**
 * 当前登录用户的信息(单例).
 */
public class LoginUserInfo {

    private static LoginUserInfo sInstance;

    public String userId;

    public String account;

    public String mobile;

    public String nickName;

    public boolean isMobileAccount;

    public static synchronized LoginUserInfo getInstance() {
        if (sInstance == null) {
            sInstance = new LoginUserInfo();
        }
        return sInstance;
    }
}
