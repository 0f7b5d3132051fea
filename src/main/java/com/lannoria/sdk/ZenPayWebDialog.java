/*
 * Payment dialog that loads the pay page in a WebView and checks each navigation for a URL whose
 * path ends in the result path. On the first such URL it reports once and closes: ret=1 sends all
 * query parameters as a JSON object to onComplete, and anything else sends onError with the code
 * and msg parameters. The finished flag keeps the two WebViewClient hooks, which can both see the
 * same URL, from reporting twice.
 */
package com.lannoria.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.util.LayoutUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页支付: WebView 打开支付页, 跳到结果地址(/pay/web/result?ret=..)时回调并关闭.
 * ret=1 成功, onComplete 收到结果参数的JSON; 否则 onError(code, msg).
 */
public class ZenPayWebDialog extends Dialog {
    private static final String TAG = "ZenPayWebDialog";

    private static final String RESULT_PATH = "/pay/web/result";

    /**
     * Fallback error code when a failed result has no usable code parameter.
     */
    private static final int PAY_WEB_ERROR = 302;

    private String url;

    private PayOrderInfo payInfo;

    private RequestListener listener;

    /**
     * Set on the first result URL; any later result URL is consumed but not reported again.
     */
    private boolean finished = false;

    public ZenPayWebDialog(Context context, String url, PayOrderInfo payInfo, RequestListener listener) {
        super(context, android.R.style.Theme_Dialog);
        this.url = url;
        this.payInfo = payInfo;
        this.listener = listener;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the result URL itself.
                return handleResult(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Checked here as well because not every navigation, for example the initial
                // loadUrl, passes through shouldOverrideUrlLoading.
                handleResult(url);
            }
        });

        int[] size = LayoutUtils.resizeView(webView);
        setContentView(webView, new ViewGroup.LayoutParams(size[0], size[1]));
        // Loaded after the client is set, so the first page is already watched.
        webView.loadUrl(url);
    }

    /**
     * 是结果地址时回调并关闭, 返回 true
     */
    private boolean handleResult(String resultUrl) {
        Uri uri = Uri.parse(resultUrl);
        String path = uri.getPath();
        // endsWith accepts any prefix, such as /api/pay/web/result, and the query string is not
        // part of the path.
        if (path == null || !path.endsWith(RESULT_PATH)) {
            return false;
        }
        if (finished) {
            return true;
        }
        finished = true;
        BaseHelper.log(TAG, (payInfo == null ? "" : payInfo.productId + ": ") + resultUrl);

        // Example: "?ret=1&orderId=9" gives {"ret":"1","orderId":"9"}; every value is a string.
        if ("1".equals(uri.getQueryParameter("ret"))) {
            JSONObject result = new JSONObject();
            try {
                for (String name : uri.getQueryParameterNames()) {
                    result.put(name, uri.getQueryParameter(name));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onComplete(result.toString());
            }
        } else {
            int code = PAY_WEB_ERROR;
            try {
                // parseInt throws on a missing (null) or non-numeric code, which keeps
                // PAY_WEB_ERROR.
                code = Integer.parseInt(uri.getQueryParameter("code"));
            } catch (NumberFormatException e) {
                // 没有错误码
            }
            String msg = uri.getQueryParameter("msg");
            if (listener != null) {
                listener.onError(new ZenException(code, msg == null ? "" : msg));
            }
        }
        // dismiss runs after the callback, so the listener runs while the dialog is still showing.
        dismiss();
        return true;
    }
}
