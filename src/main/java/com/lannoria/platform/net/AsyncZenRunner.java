package com.lannoria.platform.net;

import android.util.Log;

import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
     * @param method "GET" 时参数接在 url 的 "?" 之后, "POST" 时作为表单内容发送
     */
    public static void request(final String url, final NetworkParameters params, final String method,
            final RequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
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

    private static String execute(String url, NetworkParameters params, String method) throws ZenException {
        boolean isPost = "POST".equalsIgnoreCase(method);
        String query = NetworkHelper.encodeUrl(params);
        String target = url;
        if (!isPost && query.length() > 0) {
            target = url + (url != null && url.indexOf('?') >= 0 ? "&" : "?") + query;
        }

        HttpURLConnection conn = null;
        try {
            if (url == null) {
                throw new IOException("no url");
            }
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            conn.setRequestMethod(isPost ? "POST" : "GET");
            if (isPost) {
                byte[] form = query.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(form.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(form);
                } finally {
                    out.close();
                }
            }

            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                String message = null;
                try {
                    message = readBody(conn.getErrorStream());
                } catch (IOException e) {
                    // 状态码已足够说明错误
                }
                if (message == null || message.length() == 0) {
                    message = conn.getResponseMessage();
                }
                throw new ZenException(status, message);
            }
            String body = readBody(conn.getInputStream());
            return body == null ? "" : body;
        } catch (IOException e) {
            throw new ZenException(NETWORK_ERROR, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
