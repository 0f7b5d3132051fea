/*
 * Shows the SDK's loading spinner, message and confirm dialogs, a web page dialog, the contact
 * message and mobile binding, with each public method posting its UI work through
 * BaseHelper.runOnUiThread. The spinner is tracked in one static field: showing a new one first
 * dismisses the tracked one, and hideLoading dismisses and clears it. The message dialogs are
 * built with LannoRiaDialog.Builder, and the platform's stored context is used when the caller
 * passes none.
 */
package com.lannoria.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.util.LayoutUtils;

/**
 * 加载框与常用对话框. 每个方法自己转到UI线程, 可在任意线程调用.
 */
public class DialogHelper {

    // 同一时间只有一个加载框
    private static Dialog loadingDialog;

    /**
     * Dismissal is posted like showLoading, so loadingDialog is only read and written inside
     * posted runnables.
     */
    public static void hideLoading() {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialog();
            }
        });
    }

    public static void showLoading(Context context) {
        showLoading(context, R.layout.progress_365you, false);
    }

    public static void showPayLoading(Context context) {
        showPayLoading(context, false);
    }

    public static void showPayLoading(Context context, boolean cancelable) {
        showLoading(context, R.layout.progress_pay, cancelable);
    }

    /**
     * layout is the content view resource; cancelable governs the back key only, because touching
     * outside never cancels.
     */
    public static void showLoading(final Context context, final int layout, final boolean cancelable) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing first means repeated calls replace the spinner rather than stacking
                // several.
                dismissLoadingDialog();
                // A finishing Activity cannot host a new window, so nothing is shown; the old
                // spinner is already gone and loadingDialog stays null.
                if (context instanceof Activity && ((Activity) context).isFinishing()) {
                    return;
                }
                Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A transparent window background lets only the layout's own drawing show.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.setContentView(layout);
                dialog.setCancelable(cancelable);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // The dialog is stored only after show() returns, so a failing show leaves nothing
                // tracked.
                loadingDialog = dialog;
            }
        });
    }

    /**
     * The field is cleared even when the dialog is no longer showing, such as after the user
     * cancelled it, so no stale reference is kept.
     */
    private static void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    // 所在的Activity已销毁
                    e.printStackTrace();
                }
            }
            loadingDialog = null;
        }
    }

    /**
     * 提示框(平台的Activity), 只有确定按钮
     */
    public static void showDialog(final String message) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(
                        LannoRiaPlatform.getInstance().getContext());
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        });
    }

    /**
     * 确认框: 确定按钮调用 listener, 取消按钮关闭
     */
    public static void showDialog(final Context context, final String message,
                                  final DialogInterface.OnClickListener listener) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, listener);
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        });
    }

    public static void showWebDialog(String url) {
        showWebDialog(LannoRiaPlatform.getInstance().getContext(), url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void showWebDialog(final Context context, final String url) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // The WebView uses the same context as the dialog that hosts it.
                WebView webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                // 页面内的链接在本窗口打开
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);

                // resizeView's result is used as width then height for the dialog content.
                int[] size = LayoutUtils.resizeView(webView);
                dialog.setContentView(webView, new ViewGroup.LayoutParams(size[0], size[1]));
                dialog.show();
            }
        });
    }

    /**
     * 联系客服
     */
    public static void showContact(final Context context) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder message = new StringBuilder();
                // The two contact strings are joined with a newline into one message.
                message.append(context.getString(R.string.contact_phone)).append('\n');
                message.append(context.getString(R.string.contact_qq));

                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
                builder.setTitle(R.string.contact_us);
                builder.setMessage(message.toString());
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        });
    }

    /**
     * 绑定手机
     */
    public static void showAccountBind(final Context context) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Binding is delegated to AccountHelper on the posted runnable.
                AccountHelper.bindMobile(context);
            }
        });
    }
}
