/*
 * Wraps SharedPreferences reads and writes behind a lazily created singleton. Methods without a
 * SharedPreferences argument use the default file. The others act on any file passed in, such as
 * one returned by getPrivateSP.
 */
package com.lannoria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lannoria.platform.AppConfig;

/**
 * SharedPreferences 存取. 默认文件为 AppConfig.mContext 的默认偏好文件, 每次调用时取用, 不缓存上下文.
 */
public class PreferencesUtils {

    private static PreferencesUtils sInstance;

    /**
     * synchronized, so two threads racing on the first call still share one instance.
     */
    public static synchronized PreferencesUtils getInstance() {
        if (sInstance == null) {
            sInstance = new PreferencesUtils();
        }
        return sInstance;
    }

    private SharedPreferences getDefaultSP() {
        Context context = AppConfig.mContext;
        // Uses the same file name Android gives default preferences: for package a.b the file is
        // a.b_preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return getDefaultSP().getString(key, defValue);
    }

    public void saveString(String key, String value) {
        saveString(getDefaultSP(), key, value);
    }

    public void saveBoolean(String key, boolean value) {
        // commit() writes synchronously on the calling thread before returning.
        getDefaultSP().edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        remove(getDefaultSP(), key);
    }

    /** 指定名称的私有偏好文件 */
    public SharedPreferences getPrivateSP(String name) {
        return AppConfig.mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(SharedPreferences sp, String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void saveString(SharedPreferences sp, String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public void saveInt(SharedPreferences sp, String key, int value) {
        sp.edit().putInt(key, value).commit();
    }

    public void remove(SharedPreferences sp, String key) {
        sp.edit().remove(key).commit();
    }
}
