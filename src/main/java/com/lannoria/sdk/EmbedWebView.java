/*
 * Shows a web page in a positioned rectangle over the current activity, driven by a JSON string
 * with x, y, width, height and url. showEmbedWebView posts its work to the main looper. It reuses
 * one static overlay as long as the platform context is the same activity; otherwise it builds a
 * new full-screen, transparent AbsoluteLayout holding a single WebView and adds it to the
 * activity's content. updateWebView then loads the URL and adds the WebView again at absolute
 * coordinates.
 */
package com.lannoria.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.lannoria.platform.LannoRiaPlatform;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class EmbedWebView extends AbsoluteLayout {
    private WebView mWebView;
    /**
     * The single shared overlay, tied to the activity it was created with; it is replaced when the
     * platform context changes.
     */
    private static EmbedWebView instance = null;
    public EmbedWebView(Context context) {
        super(context);
    }
    public static void showEmbedWebView(final String jsonStr) {
        // Posting to the main looper lets callers on any thread use this method, since views may
        // only be touched on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    // Values are read as doubles and truncated to int; a missing key gives NaN,
                    // which casts to 0.
                    int x = (int) obj.optDouble("x");
                    int y = (int) obj.optDouble("y");
                    // Example: x=10, y=300, height=200 and width=100 place the page at left 10,
                    // top 100, right 110 and bottom 300.
                    int h = (int) obj.optDouble("height");
                    int w = (int) obj.optDouble("width");
                    String url = obj.optString("url");
                    // A recreated Activity (e.g. on rotation) gets a view of its own.
                    if (instance == null || instance.getContext() != LannoRiaPlatform.getInstance().getContext()) {
                        // Assumes the platform context is an Activity; a ClassCastException falls
                        // into the catch below.
                        Activity activity = (Activity)LannoRiaPlatform.getInstance().getContext();
                        instance = new EmbedWebView(activity);
                        // A zero color makes the full-screen overlay transparent around the web
                        // view.
                        instance.setBackgroundColor(0);
                        instance.setLayoutParams(new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        
                        instance.init();
                        activity.addContentView(instance, lp);
                    }
                    // y是下边缘, 上边缘为 y - height
                    instance.updateWebView(url, x, y - h, x + w, y);
                    instance.setVisibility(EmbedWebView.VISIBLE);
                } catch (Exception e) {
                    // Any parsing or setup failure hides an existing overlay instead of leaving
                    // the old page visible.
                    if (instance != null) {
                        instance.setVisibility(EmbedWebView.GONE);
                    }
                }
            }
        });
    }
    
    private void init() {
        // The WebView is created once per overlay and reused by every update.
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The overrides only call super, but setting a WebViewClient at all keeps link navigation
        // inside this WebView instead of passing URLs to another app.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
    }
    
    private void updateWebView(String url, int left, int top, int right, int bottom) {
        // All children are removed first, so adding the same WebView again does not throw for
        // already having a parent.
        this.removeAllViews();
        mWebView.loadUrl(url);
        // AbsoluteLayout params take width, height, x and y, so the rectangle's edges are turned
        // into a size and a top-left corner.
        this.addView(mWebView, new LayoutParams(right - left, bottom - top, left, top));
        this.invalidate();
    }
    
}
