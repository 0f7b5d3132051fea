/*
 * Looks up a string resource through AppConfig.mContext, which must be set before the first call.
 */
package com.lannoria.util;

import com.lannoria.platform.AppConfig;

public class ResUtils {

    public static String getString(int resId) {
        return AppConfig.mContext.getString(resId);
    }
}
