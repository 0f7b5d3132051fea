/*
 * Keeps one view floating over the current Activity's content. show() attaches it on first use to
 * the content frame, at the top-left and at its natural size, then makes it visible and raises it
 * above its siblings. hide() only sets it to GONE and leaves it attached, while release() detaches
 * it and drops it.
 */
package com.lannoria.sdk.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 悬浮在游戏画面上的视图: 加在Activity内容区(android.R.id.content)的左上角.
 */
public class FloatingView {
    private Context context;

    private View contentView;

    public FloatingView(Context context) {
        this.context = context;
    }

    public void setContentView(View view) {
        this.contentView = view;
    }

    public void show() {
        if (contentView == null) {
            return;
        }
        // Attached only when the view has no parent, so repeated calls don't add it twice; with a
        // non-Activity context it is never attached, and the lines below act on a detached view.
        if (contentView.getParent() == null && context instanceof Activity) {
            FrameLayout content = (FrameLayout) ((Activity) context).findViewById(android.R.id.content);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.LEFT);
            content.addView(contentView, lp);
        }
        contentView.setVisibility(View.VISIBLE);
        contentView.bringToFront();
    }

    public void hide() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    public void release() {
        if (contentView != null && contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        contentView = null;
    }
}
