/*
 * Runs one HTTP request on a new background thread, reporting onStart, then onComplete or onError,
 * all on that thread. request starts the thread, and the thread calls execute. execute appends the
 * encoded parameters to the URL as a query string and opens an HttpURLConnection with fixed
 * timeouts. A non-2xx status becomes a ZenException carrying that status and the error text, and
 * any IOException becomes one with code -1. The connection is disconnected whenever one was
 * opened.
 */
package com.lannoria.platform.net;

import android.util.Log;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在新的后台线程上发 HTTP 请求. 回调 onStart() 后, 以 onComplete(响应内容) 或 onError(ZenException)
 * 结束, 都在该后台线程上调用. listener 可为 null.
 */
public class AsyncZenRunner {

    private static final String TAG = "AsyncZenRunner";

    /** 连接失败、超时等网络错误的错误码(HTTP 错误则用其状态码) */
    private static final int NETWORK_ERROR = -1;

    private static final int CONNECT_TIMEOUT = 15000;

    private static final int READ_TIMEOUT = 20000;

    /**
     * @param method 请求方法, 参数接在 url 的 "?" 之后
     */
    public static void request(final String url, final NetworkParameters params, final String method,
            final RequestListener listener) {
        // Threads are not pooled: each call starts its own thread, named with TAG.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
                // The request runs even with a null listener; only the callbacks are skipped.
                String body = null;
                ZenException error = null;
                try {
                    body = execute(url, params, method);
                } catch (ZenException e) {
                    error = e;
                }
                if (listener == null) {
                    return;
                }
                try {
                    if (error == null) {
                        listener.onComplete(body);
                    } else {
                        listener.onError(error);
                    }
                } catch (RuntimeException e) {
                    // 回调自身的异常不能让后台线程带崩应用
                    Log.e(TAG, "listener failed for " + url, e);
                }
            }
        }, TAG).start();
    }

    /**
     * Runs synchronously on the calling thread, returning the body of a 2xx answer or throwing
     * ZenException.
     */
    private static String execute(String url, NetworkParameters params, String method) throws ZenException {
        String query = NetworkHelper.encodeUrl(params);
        HttpURLConnection conn = null;
        try {
            if (url == null) {
                throw new IOException("no url");
            }
            String target = query.length() == 0 ? url : url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);

            // getResponseCode sends the request, so a connection failure or timeout throws
            // IOException here and ends up as code -1.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                // An error answer's body comes from getErrorStream; when that is empty the status
                // line's reason phrase is used instead.
                String message = BaseHelper.convertStreamToString(conn.getErrorStream());
                if (message == null || message.length() == 0) {
                    message = conn.getResponseMessage();
                }
                throw new ZenException(status, message);
            }
            String body = BaseHelper.convertStreamToString(conn.getInputStream());
            // Null stream text is mapped to "", so the returned body is never null.
            return body == null ? "" : body;
        } catch (IOException e) {
            // A malformed URL and the null-url case also land here, since both are IOExceptions.
            throw new ZenException(NETWORK_ERROR, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
