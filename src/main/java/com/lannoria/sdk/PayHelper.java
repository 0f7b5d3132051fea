/*
 * Builds and shows the payment confirmation dialogs for an order; each of the three show methods
 * posts its dialog work to the UI thread through BaseHelper.runOnUiThread and returns at once.
 * showPayDialog fills a custom layout through initPayView, while showPayDialogSimple and
 * showThirdPayDialog use plain title-and-message dialogs. All three take their tip text from
 * buildTips, which turns order fields into a styled span with tappable phone numbers and
 * highlighted item text. showThirdPayDialog chooses between a carrier SMS pay type from
 * getPayTypeCarrier and AppConfig.payType, then passes the chosen type to PurchaseHelper, and
 * cancelling any of the dialogs hides the DialogHelper loading indicator.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.PayTypeConstants;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.thirdparty.pay.PurchaseHelper;
import com.lannoria.util.ResUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class PayHelper {
    /**
     * Created lazily by the synchronized getInstance, so threads that race on the first call still
     * share one instance.
     */
    private static PayHelper sInstance;
    /**
     * Holds the last dialog built by showPayDialog or showPayDialogSimple, and each call replaces
     * it; showThirdPayDialog keeps its dialog in a local variable and leaves this field alone.
     */
    LannoRiaDialog dialog;

    public static synchronized PayHelper getInstance() {
        if (null == sInstance) {
            sInstance = new PayHelper();
        }
        return sInstance;
    }

    /**
     * 显示支付界面
     * @param extraTips 额外反馈信息，可为Null
     */
    public void showPayDialog(final Context context, final PayOrderInfo orderInfo, final DialogInterface.OnClickListener listener, final View.OnClickListener moreListener, final String extraTips) {
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
                builder.setLayoutResID(R.layout.dialog_pay);
                builder.setPositiveButton("", listener);
                builder.setNeutralButton("", null);
                builder.setCancelable(false);
                // Hides any loading indicator still on screen if the dialog is cancelled, so it
                // does not outlive the dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DialogHelper.hideLoading();
                    }
                });
                dialog = builder.create();
                dialog.show();
                // The views below are looked up after show(), when the dialog's window holds the
                // dialog_pay layout.
                Window window = dialog.getWindow();

                Button btMore = (Button) window.findViewById(R.id.btn_goto_more_pay);
                // The more-payment button appears only when a listener is given; GONE also removes
                // its space from the layout.
                if (moreListener != null) {
                    btMore.setOnClickListener(moreListener);
                    btMore.setVisibility(View.VISIBLE);
                } else {
                    btMore.setVisibility(View.GONE);
                }

                initPayView(context, window, orderInfo, extraTips);
            }
        });
    }

    public void showPayDialogSimple(final Context context, final PayOrderInfo payInfo, final DialogInterface.OnClickListener listener, final DialogInterface.OnClickListener moreListener, final String extraTips){
        BaseHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
                builder.setTitle(R.string.pay_title);
                // The message is the span from buildTips, so its phone numbers carry URLSpans and
                // its item text is coloured.
                builder.setMessage(buildTips(payInfo, extraTips));

                // With two buttons, the positive label has its spaces stripped, so a label "A B"
                // becomes "AB"; with one button the resource is used as is.
                if (moreListener != null) {
                    builder.setNegativeButton(R.string.pay_more_type, moreListener);
                    builder.setPositiveButton(ResUtils.getString(R.string.pay_get).replace(" ", ""), listener);
                } else {
                    builder.setPositiveButton(R.string.pay_get, listener);
                }
                builder.setCancelable(false);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DialogHelper.hideLoading();
                    }
                });
                dialog = builder.create();
                dialog.show();
                Window window = dialog.getWindow();

                TextView textView = (TextView) window.findViewById(R.id.message);
                // LinkMovementMethod makes the tel URLSpans in the message respond to taps;
                // without it they would be drawn but not clickable.
                textView.setMovementMethod(LinkMovementMethod.getInstance());

            }
        });
    }


    public void showThirdPayDialog(final Context context, final PayOrderInfo payInfo, final RequestListener payListener, final Boolean simCardExist, final String operation) {
        // The dialog is built inside this Runnable and posted at the end of the method, so all
        // view work happens on the UI thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
                builder.setTitle(R.string.pay_type_select);
                builder.setMessage(buildTips(payInfo, null));
                builder.setDismissable(false);

                // Label for the button that pays through AppConfig.payType, in either branch
                // below.
                final String buttonText = makeButtonText();

                // simCardExist is unboxed here, so it must not be null.
                // A carrier that gives 0 takes the else branch, so the dialog always has a button.
                if (simCardExist && !TextUtils.isEmpty(operation) && getPayTypeCarrier(operation) != PayTypeConstants.PAY_TYPE_NULL) {
                    final int finalPayType = getPayTypeCarrier(operation);

                    if (finalPayType != PayTypeConstants.PAY_TYPE_NULL) {
                        builder.setPositiveButton(R.string.pay_sms, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shows the loading indicator first; the cancel listener hides it
                                // again if the dialog is cancelled.
                                DialogHelper.showPayLoading(context, true);
                                PurchaseHelper.getInstance().getPayInfo(finalPayType, payInfo, payListener, false);
                            }
                        });
                        builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DialogHelper.showPayLoading(context, true);
                                // The second button keeps the configured AppConfig.payType as the
                                // alternative to the carrier SMS payment.
                                PurchaseHelper.getInstance().getPayInfo(AppConfig.payType, payInfo, payListener, false);
                            }
                        });
                    }
                } else {
                    builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogHelper.showPayLoading(context, true);
                            PurchaseHelper.getInstance().getPayInfo(AppConfig.payType, payInfo, payListener, false);
                        }
                    });
                }

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DialogHelper.hideLoading();
                    }
                });
                // This local dialog shadows the field of the same name, so the field keeps its
                // earlier value.
                LannoRiaDialog dialog = builder.create();
                dialog.show();
                Window window = dialog.getWindow();

                TextView textView = (TextView) window.findViewById(R.id.message);
                textView.setMovementMethod(LinkMovementMethod.getInstance());

            }
        };

        BaseHelper.runOnUiThread(runnable);
    }

    /**
     * Defaults to the more-pay-types string and switches to the OPPO label only when
     * AppConfig.payType is PAY_TYPE_OPPO; it is protected, so a subclass can supply other text.
     */
    protected String makeButtonText() {
        String buttonText = ResUtils.getString(R.string.pay_more_type);

        if (AppConfig.payType == PayTypeConstants.PAY_TYPE_OPPO) {
            buttonText = ResUtils.getString(R.string.pay_oppo);
        }

        return buttonText;
    }

    /**
     * Maps "mobile", "unicom" or "telecom" to that carrier's SMS pay type, but only if
     * AppConfig.paySupport contains the type's number, found by a plain substring search. Any
     * other name, or an unsupported carrier, gives PAY_TYPE_NULL. The name is matched with equals,
     * so operation must not be null, and at most one of the three checks can match.
     */
    public int getPayTypeCarrier(String operation) {
        int payType = PayTypeConstants.PAY_TYPE_NULL;
        boolean isChinaMobile = operation.equals("mobile");
        boolean isSupportMobile = AppConfig.paySupport.indexOf(String.valueOf(PayTypeConstants.PAY_TYPE_MM_SMS)) > -1;
        if (isChinaMobile && isSupportMobile) {
            payType = PayTypeConstants.PAY_TYPE_MM_SMS;
        }
        boolean isChinaUnicom = operation.equals("unicom");
        boolean isSupportUnicom = AppConfig.paySupport.indexOf(String.valueOf(PayTypeConstants.PAY_TYPE_UNI)) > -1;
        if (isChinaUnicom && isSupportUnicom) {
            payType = PayTypeConstants.PAY_TYPE_UNI;
        }
        boolean isChinaTelecom = operation.equals("telecom");
        boolean isSupportTelecom = AppConfig.paySupport.indexOf(String.valueOf(PayTypeConstants.PAY_TYPE_TEL)) > -1;
        if (isChinaTelecom && isSupportTelecom) {
            payType = PayTypeConstants.PAY_TYPE_TEL;
        }

        return payType;
    }

    private void initPayView(final Context context, Window window, PayOrderInfo orderInfo, String extraTips) {
        TextView tvBouns = (TextView) window.findViewById(R.id.tv_bouns);
        TextView tvFee = (TextView) window.findViewById(R.id.tv_fee);
        TextView tvTips = (TextView) window.findViewById(R.id.tv_tips);

        StringBuilder bounsBuilder = new StringBuilder();

        // Type 0 shows the coin total with grouping, so coin 12000 and amount 2 give "24,000" plus
        // the coin label. Type 1 shows the description, with " x n" added when amount is over 1.
        // Any other type leaves the bonus text empty.
        if (orderInfo.type == 0) {
            DecimalFormat df = new DecimalFormat(",###");
            bounsBuilder.append(df.format(orderInfo.coin * orderInfo.amount));
            bounsBuilder.append(ResUtils.getString(R.string.pay_coin));
        } else if (orderInfo.type == 1) {
            bounsBuilder.append(orderInfo.description);
        }
        if (orderInfo.amount > 1 && orderInfo.type == 1) {
            bounsBuilder.append(" x ").append(orderInfo.amount);
        }

        tvBouns.setText(bounsBuilder.toString());


        StringBuilder feeBuilder = new StringBuilder();
        // The (int) cast applies to price alone, so if price has a fraction it is dropped before
        // multiplying: a price of 6.5 and amount 2 give 12.
        feeBuilder.append("(价格：").append((int) orderInfo.price * orderInfo.amount).append("元)");
        tvFee.setText(feeBuilder.toString());

        tvTips.setText(buildTips(orderInfo, extraTips));
        tvTips.setMovementMethod(LinkMovementMethod.getInstance());

        // The goods icon is read from the app's assets using orderInfo.res_path.
        ImageView ivGoods = (ImageView) window.findViewById(R.id.iv_icon);
        setImageView(context, orderInfo, ivGoods);
    }

    public SpannableStringBuilder buildTips(PayOrderInfo orderInfo, String extraTips) {
        // The default hotline, shown in the no-extraTips text and linked as a tel URI further
        // down.
        String phone1 = "400-555-0100";
        String phone2 = null;
        String itemText = null;
        String additional = null;

        StringBuilder builder = new StringBuilder();

        // Any order-specific extra text goes in front of every tip, followed by a space.
        if (!TextUtils.isEmpty(orderInfo.extra)) {
            builder.append(orderInfo.extra).append(" ");
        }
        if (orderInfo.type == 0) {
            // When extraTips is given (the SMS wording), the item text is simply the total coin
            // count.
            if (!TextUtils.isEmpty(extraTips)) {
                itemText = (orderInfo.coin * orderInfo.amount) + " 游戏豆";
            } else {
                // The bonus counts the coins above 10000 per price unit, times amount: coin 65000,
                // price 6 and amount 2 give (65000 - 60000) * 2 = 10000 bonus coins, and itemText
                // is "12万游戏豆".
                int extraCoin = (orderInfo.coin - (int) orderInfo.price * 10000) * orderInfo.amount;
                itemText = ((int) orderInfo.price * orderInfo.amount) + "万游戏豆";
                builder.append("购买后可获得 ").append(itemText).append("，");
                if (extraCoin > 0) {
                    additional = extraCoin + "游戏豆";
                    builder.append("并额外赠送 ").append(additional).append("，");
                }
            }
        } else if (orderInfo.type == 1) {
            // Item text ends with a space, and " x amount" is added when more than one is bought.
            if (orderInfo.amount == 1) {
                itemText = orderInfo.description + " ";
            } else {
                itemText = orderInfo.description + " x " + orderInfo.amount + " ";
            }
        }

        // The SMS wording states the charge, the item and that cancelling costs nothing, and then
        // appends extraTips unchanged.
        if (!TextUtils.isEmpty(extraTips)) {
            builder.append("您将通过发短信方式支付").append((int) orderInfo.price * orderInfo.amount).append("元话费，确定后即可获赠 ")
                    .append(itemText).append("，").append("取消不扣费。").append(extraTips);
            // pick a "400-" hotline number out of the tips so it can be made clickable
            try {
                // Takes the 12 characters from the first "400-", which is the length of a number
                // written like "400-555-0100". If "400-" is missing, indexOf gives -1 and
                // substring throws; the same happens if fewer than 12 characters follow. In both
                // cases phone2 stays null and gets no link.
                phone2 = extraTips.substring(extraTips.indexOf("400-"), extraTips.indexOf("400-") + 12);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        } else {
            // Without extraTips, the text gives only the price and the default hotline.
            builder.append("资费为").append((int) orderInfo.price * orderInfo.amount).append("元，取消不扣费。如有疑问，请联系客服 : ").append(phone1);
        }
        String text = builder.toString();
        SpannableStringBuilder span = new SpannableStringBuilder(text);

        // setSpan looks for phone1 in the final text, so when extraTips replaced the default
        // wording the link is added only if phone1 appears there.
        setSpan(span, text, phone1, new URLSpan("tel:4005550100"));
        if (!TextUtils.isEmpty(phone2)) {
            // Dashes are removed for the tel URI, so "400-555-0100" dials "4005550100".
            setSpan(span, text, phone2, new URLSpan("tel:" + phone2.replace("-", "")));
        }
        // itemText stays null when type is neither 0 nor 1, and additional stays null when there is
        // no bonus; setSpan ignores both cases.
        setSpan(span, text, itemText, new ForegroundColorSpan(Color.parseColor("#ffd100")));
        setSpan(span, text, additional, new ForegroundColorSpan(Color.parseColor("#ffd100")));

        return span;
    }

    /**
     * Marks only the first occurrence of span in message, and does nothing when span is null,
     * empty or not found; EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
     */
    private void setSpan(SpannableStringBuilder builder, String message, String span, Object what) {
        if (!TextUtils.isEmpty(span) && message.indexOf(span) >= 0) {
            builder.setSpan(what, message.indexOf(span), message.indexOf(span) + span.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * Decodes the asset at res_path into the image view; an IOException, such as a missing asset,
     * is printed and the view keeps its previous image.
     */
    private void setImageView(final Context context, PayOrderInfo orderInfo, ImageView ivGoods) {
        try {
            InputStream is = context.getAssets().open(orderInfo.res_path);
            Bitmap bit = BitmapFactory.decodeStream(is);
            is.close();
            ivGoods.setImageBitmap(bit);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
