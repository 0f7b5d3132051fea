package com.lannoria.platform.common;

import com.lannoria.platform.exception.ZenException;

/**
 * 请求回调. 调用方可覆盖 onComplete(String)/onError(ZenException), 也可覆盖
 * onComplete(int, char[])/onError(int, char[]): 前两者默认转交给后两者, 所以两种写法都能收到结果.
 */
public abstract class RequestListener {

    /** 请求开始时调用 */
    public void onStart() {
    }

    /** 请求成功: 默认以错误码 0 和响应内容转交 onComplete(int, char[]) */
    public void onComplete(String response) {
        onComplete(0, response == null ? new char[0] : response.toCharArray());
    }

    /** 请求失败: 默认以错误码和错误信息转交 onError(int, char[]) */
    public void onError(ZenException exception) {
        int errorCode = exception == null ? 0 : exception.getErrorCode();
        String message = exception == null ? null : exception.getErrorMessage();
        onError(errorCode, message == null ? new char[0] : message.toCharArray());
    }

    public void onComplete(int errorCode, char[] data) {
    }

    public void onError(int errorCode, char[] errorMessage) {
    }

    /** 请求被取消 */
    public void onCancelled() {
    }
}
