/*
 * Checked exception carrying an int error code and a message. The message also goes to the
 * Exception superclass, so getMessage equals getErrorMessage.
 */
package com.lannoria.platform.exception;

/**
 * 请求或业务出错时的异常: 错误码(HTTP 状态、网络错误或业务码)与错误信息.
 */
public class ZenException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    private final String errorMessage;

    public ZenException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Gives for example "ZenException[404]: Not Found", the form LannoRiaPlatform's log lines
        // print.
        return "ZenException[" + errorCode + "]: " + errorMessage;
    }
}
