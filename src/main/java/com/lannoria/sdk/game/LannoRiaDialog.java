/*
 * Builds a borderless, title-less dialog from an inflated layout. The Builder collects texts, an
 * optional extra view, up to three buttons and cancel settings, and create() applies them to
 * whatever views with known ids the layout contains. A missing id is skipped, so a custom layout
 * may leave out any of these views. A button click calls the caller's listener with the matching
 * DialogInterface button constant and then closes the dialog unless dismissing is turned off. The
 * close button goes through cancel, and so does the back key when the dialog is cancelable, so one
 * OnCancelListener serves both.
 */
package com.lannoria.sdk.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.sdk.R;

/**
 * 游戏通用对话框, 由 Builder 创建. 默认布局 dialog_game, 未设置的部分隐藏.
 */
public class LannoRiaDialog extends Dialog {

    /**
     * Private so that instances come only from Builder.create(), which sets up the window and
     * content before returning.
     */
    private LannoRiaDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
    }

    public static class Builder {
        private Context context;

        /**
         * setLayoutResID can swap in another layout, whose views are matched by the same ids.
         */
        private int layoutResID = R.layout.dialog_game;

        private String title;

        /**
         * Zero means no title image, and create() then hides iv_title.
         */
        private int titleImageId;

        private CharSequence message;

        private String messageHint;

        /**
         * Added to contentPanel in create(); a view can have only one parent, so addView throws if
         * this view is already attached elsewhere.
         */
        private View contentView;

        // null: 按钮未设置(隐藏); "": 显示按钮, 保留布局中的文字
        private String positiveText, negativeText, neutralText;

        /**
         * Each may be null: the button still shows, and it still closes the dialog when
         * dismissable is set.
         */
        private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

        private boolean cancelable = true;

        // 点击按钮后是否关闭对话框
        private boolean dismissable = true;

        /**
         * When true, btn_finish shows even without an OnCancelListener.
         */
        private boolean cancelButtonVisible = false;

        private DialogInterface.OnCancelListener onCancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLayoutResID(int layoutResID) {
            this.layoutResID = layoutResID;
            return this;
        }

        public Builder setTitle(int titleId) {
            // The string is resolved at once with the Builder's context, not when the dialog is
            // created.
            this.title = context.getString(titleId);
            return this;
        }

        public Builder setTitleImage(int titleImageId) {
            this.titleImageId = titleImageId;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setMessageHint(String messageHint) {
            this.messageHint = messageHint;
            return this;
        }

        public Builder setView(View view) {
            this.contentView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getString(textId), listener);
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            // Because of this, setPositiveButton(null, l) shows button1 with its layout text,
            // while never calling the setter hides button1.
            this.positiveText = text == null ? "" : text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getString(textId), listener);
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text == null ? "" : text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            this.neutralText = text == null ? "" : text;
            this.neutralListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each click reads this flag from the Builder rather than a copy in the dialog, so a later
         * call also changes the buttons of dialogs already created.
         */
        public Builder setDismissable(boolean dismissable) {
            this.dismissable = dismissable;
            return this;
        }

        public Builder setCancelButtonVisibility(boolean visible) {
            this.cancelButtonVisible = visible;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancelListener = listener;
            return this;
        }

        public LannoRiaDialog create() {
            final LannoRiaDialog dialog = new LannoRiaDialog(context);
            // Must come before setContentView, because the window rejects feature requests once
            // content has been added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 透明窗口, 只显示布局自身的背景
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // Inflated without a parent, so the root's own layout params are dropped; the
            // WRAP_CONTENT params below take their place.
            View layout = LayoutInflater.from(context).inflate(layoutResID, null);
            dialog.setContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageView ivTitle = (ImageView) layout.findViewById(R.id.iv_title);
            if (ivTitle != null) {
                if (titleImageId != 0) {
                    ivTitle.setImageResource(titleImageId);
                    ivTitle.setVisibility(View.VISIBLE);
                } else {
                    ivTitle.setVisibility(View.GONE);
                }
            }
            // Each text view whose value is null or empty is hidden, so an unset title or message
            // takes no space.
            setText(layout, R.id.tv_title, title);
            setText(layout, R.id.message, message);
            setText(layout, R.id.message_hint, messageHint);

            ViewGroup contentPanel = (ViewGroup) layout.findViewById(R.id.contentPanel);
            if (contentPanel != null) {
                if (contentView != null) {
                    contentPanel.addView(contentView);
                    contentPanel.setVisibility(View.VISIBLE);
                } else {
                    contentPanel.setVisibility(View.GONE);
                }
            }

            // Ids button1, button2 and button3 map to positive, negative and neutral, in that
            // order.
            setButton(dialog, layout, R.id.button1, positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, layout, R.id.button2, negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            setButton(dialog, layout, R.id.button3, neutralText, neutralListener,
                    DialogInterface.BUTTON_NEUTRAL);

            // 关闭按钮: cancel 对话框, 触发 OnCancelListener; 设置了 OnCancelListener 时也显示
            View btnFinish = layout.findViewById(R.id.btn_finish);
            if (btnFinish != null) {
                btnFinish.setVisibility(cancelButtonVisible || onCancelListener != null ? View.VISIBLE : View.GONE);
                btnFinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setCancelable(false) does not block this call, so the close button
                        // cancels and reaches the OnCancelListener either way.
                        dialog.cancel();
                    }
                });
            }

            dialog.setCancelable(cancelable);
            if (onCancelListener != null) {
                dialog.setOnCancelListener(onCancelListener);
            }
            return dialog;
        }

        private void setText(View layout, int id, CharSequence text) {
            TextView view = (TextView) layout.findViewById(id);
            if (view == null) {
                return;
            }
            if (text != null && text.length() > 0) {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        private void setButton(final LannoRiaDialog dialog, View layout, int id, String text,
                               final DialogInterface.OnClickListener listener, final int which) {
            View button = layout.findViewById(id);
            if (button == null) {
                return;
            }
            // Null means the setter was never called: the button is hidden and gets no click
            // handler.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            // Empty text keeps whatever text the layout gives the button; a button view that is
            // not a TextView keeps its look and is only shown.
            if (text.length() > 0 && button instanceof TextView) {
                ((TextView) button).setText(text);
            }
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, so it sees the dialog still open and gets
                    // the constant passed in, e.g. BUTTON_POSITIVE for button1.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    if (dismissable) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
