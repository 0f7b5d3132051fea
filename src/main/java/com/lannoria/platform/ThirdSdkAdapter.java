package com.lannoria.platform;

import android.content.Context;

import com.lannoria.platform.common.RequestListener;

/**
 * 渠道 SDK 的基类: init 保存上下文与初始化回调, 其余由子类实现.
 */
public abstract class ThirdSdkAdapter {

    protected Context mContext;

    protected RequestListener onInitListener;

    public void init(Context context, RequestListener onInitListener) {
        this.mContext = context;
        this.onInitListener = onInitListener;
    }

    public abstract void login(Context context, boolean isAutoLogin, RequestListener onLoginListener);

    public abstract void logout(boolean cancelAutoLogin, RequestListener listener);

    /** @return 是否由 SDK 处理了更新 */
    public abstract boolean update();

    /** @return 是否由 SDK 处理了退出(false 时调用方直接退出) */
    public abstract boolean exit();
}
