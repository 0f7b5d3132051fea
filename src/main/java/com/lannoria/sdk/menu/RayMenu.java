/*
 * Floating menu whose control view toggles a row of items. A tap on the control shows the item
 * holder if it is hidden and hides it otherwise. A tap on any added item runs that item's listener
 * and then collapses the holder. The menu also shows a new-version marker and keeps the holder
 * within the screen width.
 */
package com.lannoria.sdk.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.sdk.R;

/**
 * 悬浮菜单(布局 ray_menu_view 的根): 点击 control_layout 展开/收起 ray_menu 中的菜单项.
 */
public class RayMenu extends LinearLayout {
    private View controlLayout;

    private View newUpdateView;

    private LinearLayout menuHolder;

    public RayMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain all three ids; a missing one leaves a null field that
        // fails on its first use.
        controlLayout = findViewById(R.id.control_layout);
        newUpdateView = findViewById(R.id.iv_new_update);
        menuHolder = (LinearLayout) findViewById(R.id.ray_menu);

        controlLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpanded(menuHolder.getVisibility() != VISIBLE);
            }
        });
    }

    /**
     * 添加菜单项, 点击后执行 listener 并收起菜单
     */
    public void addItem(View item, final OnClickListener listener) {
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Runs after the item's own listener, and also when that listener is null.
                setExpanded(false);
            }
        });
        menuHolder.addView(item);
    }

    /**
     * 展开菜单
     */
    public void showoff() {
        setExpanded(true);
    }

    private void setExpanded(boolean expanded) {
        menuHolder.setVisibility(expanded ? VISIBLE : GONE);
    }

    /**
     * 有新版本时显示更新提示
     */
    public void checkNoticeVisible() {
        // The marker shows only when compareVersion returns a positive result for the update
        // version against the installed one.
        boolean hasNew = BaseHelper.compareVersion(AppConfig.updateVersionName, AppConfig.versionName) > 0;
        newUpdateView.setVisibility(hasNew ? VISIBLE : GONE);
    }

    /**
     * 菜单项总宽超出屏幕时, 限制菜单项容器的宽度
     */
    public void initWidth() {
        // UNSPECIFIED lets both views report their natural widths, whatever their current
        // constraints.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        controlLayout.measure(unspecified, unspecified);
        menuHolder.measure(unspecified, unspecified);

        int maxWidth = getResources().getDisplayMetrics().widthPixels - controlLayout.getMeasuredWidth();
        ViewGroup.LayoutParams lp = menuHolder.getLayoutParams();
        // Example: a 1080 px screen and a 120 px control give maxWidth 960; items measuring 1200
        // px are capped at 960, while items measuring 800 px keep WRAP_CONTENT.
        lp.width = menuHolder.getMeasuredWidth() > maxWidth ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
        menuHolder.setLayoutParams(lp);
    }
}
