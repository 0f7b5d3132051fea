/*
 * Drives LannoRiaPlatform.pay and the helpers behind it end to end under Robolectric against the
 * test GameServer. A test logs a player in with play, sets AppConfig flags, the server pay type
 * and the SIM operator, then calls pay. It finds the resulting dialog by view id and text, clicks
 * through it and checks what the server recorded, the SMS captured by ShadowSmsManager, toasts, or
 * the pay page address. Listener outcomes pile up in results as "ok …" or "error code". Timed
 * steps are advanced with the main looper's idleFor.
 */
package com.lannoria.thirdparty.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.lannoria.AppTestBase;
import com.lannoria.pay.PayOrderInfo;
import com.lannoria.pay.ThirdPartyListener;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.PayHelper;
import com.lannoria.sdk.R;
import com.lannoria.sdk.ZenPayWebDialog;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.stubs.GameServer;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Payment from LannoRiaPlatform.pay through routing, dialogs, SMS, MM, CM and web billing. */
public class PaymentTest extends AppTestBase {

    /**
     * Game id used in setPayType and expected as gameId=1001 in pay page URLs.
     */
    static final String G = "1001";
    /**
     * synchronizedList puts listener appends and reads inside waitFor polling behind one lock.
     */
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records each outcome as text, and tests match "error 302" or strip the "ok " prefix with
     * substring(3) to parse the JSON.
     */
    final RequestListener listener = new RequestListener() {
        @Override
        public void onComplete(String r) {
            results.add("ok " + r);
        }

        @Override
        public void onError(ZenException e) {
            results.add("error " + e.getErrorCode());
        }
    };

    /** Robolectric has no SMS service; SmsManager.divideMessage asks it for the default subscription. */
    @Before
    public void smsService() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // Clearing the last sent message lets each test start with no SMS recorded.
        sms().clearLastSentTextMessageParams();
    }

    // J6
    @Test
    public void payTypeServerRoutesToItsPageOrOurs() throws Exception {
        String uid = play("");
        // Type 999 opens the server's own /pay/web page without supportType, while type 1 opens
        // the NetworkConfig.PAY_WEB_SERVER page.
        server.setPayType(G, 999, 0, 0);
        pay(item(7, 6, 2), false);
        String url = web();
        assertTrue(url, url.startsWith(GameServer.BASE + "/pay/web?") && url.contains("userId=" + uid)
                && !url.contains("supportType"));
        server.setPayType(G, 1, 0, 0);
        pay(item(7, 6, 2), false);
        assertTrue(web().startsWith(NetworkConfig.PAY_WEB_SERVER + "?gameId=1001&userId=" + uid + "&propId=7"));
    }

    @Test
    public void routingBySettingsAndFailedOrder() throws Exception {
        play("");
        // With pay type 0 no route exists, so a toast appears and /pay/type is never asked.
        AppConfig.payType = 0;
        pay(item(7, 6, 2), false);
        waitFor("no pay type", () -> ShadowToast.showedToast(str(R.string.pay_type_null)));
        assertTrue(server.requests("/pay/type").isEmpty());

        // third-party pay: fast buy asks first, then orders the configured type (signed without carrier)
        sim("46000");
        AppConfig.payType = 2;
        AppConfig.isThirdPay = true;
        pay(item(7, 6, 2), true);
        Dialog d = dialogWith(R.id.tv_title, str(R.string.pay_title));
        assertTrue(server.requests("/pay/order").isEmpty());
        click(d, R.id.button1);
        waitFor("order", () -> server.requests("/pay/order").size() == 1);
        Map<String, String> o = server.requests("/pay/order").get(0);
        assertEquals("2", o.get("payType"));
        StringBuilder signed = new StringBuilder();
        // The sign is md5 over the values concatenated in exactly this order, and any reordering
        // would not match.
        for (String name : "gameid payType uid pid pnum money channel imei".split(" ")) {
            signed.append(o.get(name));
        }
        assertEquals(BaseHelper.md5(signed.toString()), o.get("sign"));

        // CM pay over 30 goes to the pay page
        AppConfig.isThirdPay = false;
        AppConfig.isDouniuCMPay = true;
        // Price 10 times amount 4 gives 40, which is over 30.
        pay(item(7, 10, 4), false);
        web();

        // a failed order (nobody logged in) falls back to the pay page and reports 302
        AppConfig.isDouniuCMPay = false;
        // With no userId the order fails.
        LoginUserInfo.getInstance().userId = null;
        server.setPayType(G, 2, 0, 0);
        pay(item(7, 6, 2), false);
        web();
        waitFor("302", () -> results.contains("error 302"));

        // Called directly with type 999, getPayInfo still lands on the PAY_WEB_SERVER page.
        PurchaseHelper.getInstance().getPayInfo(999, item(7, 6, 2), listener, 0, false, "");
        assertTrue(web().startsWith(NetworkConfig.PAY_WEB_SERVER + "?"));
    }

    // J7
    @Test
    public void fastBuyShowsPayDialogWithMorePay() throws Exception {
        play("");
        AppConfig.isDouniuCMPay = true; // not on China Mobile: the fast-buy dialog
        pay(item(7, 6, 2), true);
        // The fee is price 6 × amount 2 = 12 yuan, and the bonus is 60000 coin × 2 = 120,000,
        // shown as 12万 in the tips.
        Dialog d = dialogWith(R.id.tv_fee, "(价格：12元)");
        assertEquals("120,000游戏豆", text(d, R.id.tv_bouns));
        assertEquals("购买后可获得 12万游戏豆，资费为12元，取消不扣费。如有疑问，请联系客服 : 400-555-0100",
                text(d, R.id.tv_tips));
        assertNotNull(((ImageView) d.findViewById(R.id.iv_icon)).getDrawable());
        click(d, R.id.btn_goto_more_pay);
        web();
    }

    @Test
    public void payDialogButtonsAndTips() {
        startApp();
        PayHelper h = PayHelper.getInstance();
        PayOrderInfo sword = item(8, 6, 2);
        // A type-1 item shows its description times the amount ("Sword x 2"), and with null
        // callbacks the more-pay button is hidden.
        sword.type = 1;
        sword.description = "Sword";
        h.showPayDialog(activity, sword, null, null, null);
        Dialog d = dialogWith(R.id.tv_bouns, "Sword x 2");
        assertEquals(View.GONE, d.findViewById(R.id.btn_goto_more_pay).getVisibility());
        d.dismiss();
        // A second-button listener adds "更多支付方式". Without one the second button is hidden ("-")
        // and the first reads "购 买".
        h.showPayDialogSimple(activity, sword, null, (dialog, which) -> { }, null);
        assertEquals("购买|更多支付方式", buttons());
        h.showPayDialogSimple(activity, sword, null, null, null);
        assertEquals("购 买|-", buttons());
        // declined with the close button, which also hides the loading
        DialogHelper.showPayLoading(activity);
        h.showPayDialogSimple(activity, sword, null, null, null);
        Dialog simple = dialog(LannoRiaDialog.class);
        assertNotNull(showing(R.id.tv_progress, ""));
        assertEquals(View.VISIBLE, simple.findViewById(R.id.btn_finish).getVisibility());
        click(simple, R.id.btn_finish);
        // Dismissal and hiding the loading are posted to the main looper, so it is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(simple.isShowing());
        assertNull(showing(R.id.tv_progress, ""));
        // The second argument is the SMS option: with carrier "mobile" the SMS button comes first,
        // and with false only the other channel remains.
        h.showThirdPayDialog(activity, sword, null, true, "mobile");
        assertEquals("短信支付|更多支付方式", buttons());
        h.showThirdPayDialog(activity, sword, null, true, "unicom"); // 14 is not supported
        assertEquals("更多支付方式|-", buttons());
        // payType 22 replaces "更多支付方式" with that channel's own label.
        AppConfig.payType = 22;
        h.showThirdPayDialog(activity, sword, null, true, "mobile");
        assertEquals("短信支付|OPPO支付", buttons());
        h.showThirdPayDialog(activity, sword, null, false, "mobile");
        assertEquals("OPPO支付|-", buttons());

        PayOrderInfo coins = item(7, 6, 2);
        // coin 70000 against the 60000 base gives an extra 10000 × 2 = 20000, and the custom-text
        // form quotes 70000 × 2 = 140000.
        coins.coin = 70000;
        assertEquals("购买后可获得 12万游戏豆，并额外赠送 20000游戏豆，资费为12元，取消不扣费。如有疑问，请联系客服 : "
                + "400-555-0100 tel:4005550100", tips(h.buildTips(coins, null)));
        assertEquals("您将通过发短信方式支付12元话费，确定后即可获赠 140000 游戏豆，取消不扣费。客服 400-123-4567 "
                + "tel:4001234567", tips(h.buildTips(coins, "客服 400-123-4567")));
    }

    @Test
    public void carrierTypesAndMmInitCount() {
        // paySupport is a dot-separated type list, and getPayTypeCarrier answers the listed type
        // for a carrier or 0. "2.33" gives mobile 33 and unicom 0, while "2.14.16" gives unicom 14
        // and telecom 16, but mobile 0 because 33 is absent.
        AppConfig.paySupport = "2.33";
        PayHelper h = PayHelper.getInstance();
        assertEquals(33, h.getPayTypeCarrier("mobile"));
        assertEquals(0, h.getPayTypeCarrier("unicom"));
        AppConfig.paySupport = "2.14.16";
        assertEquals(Arrays.asList(14, 16, 0, 0), Arrays.asList(h.getPayTypeCarrier("unicom"),
                h.getPayTypeCarrier("telecom"), h.getPayTypeCarrier("mobile"), h.getPayTypeCarrier("")));

        // MM without appId/appKey: init fails twice, then the pay is cancelled
        List<String> calls = new ArrayList<String>();
        com.lannoria.pay.mm.ThirdPartyPay mm = com.lannoria.pay.mm.ThirdPartyPay.getInstance();
        // A dynamic proxy logs every listener method name called and returns null.
        mm.init(2, (ThirdPartyListener) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ThirdPartyListener.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return null;
                }));
        mm.setJsonObject(new JSONObject());
        // Three pays without MM credentials: the first two report onInitFailed and the third
        // onCancel.
        for (int i = 0; i < 3; i++) {
            mm.pay(item(7, 6, 2), new JSONObject());
        }
        assertEquals(Arrays.asList("onInitFailed", "onInitFailed", "onCancel"), calls);

        // the web type 1 listed first does not stop the channels after it
        startApp();
        // Starting the app makes two config fetches, and re-initialising with "1.2" adds one more,
        // for type 2.
        waitFor("configs at start", () -> server.requests("/pay/config").size() == 2);
        AppConfig.paySupport = "1.2";
        PurchaseHelper.getInstance().initPayInfo(null);
        waitFor("type 2 config", () -> server.requests("/pay/config").size() == 3);
    }

    // J8
    @Test
    public void smsPaySendsCodeNumMessagesAndNotifies() throws Exception {
        play("13800000000");
        // Product 5 at price 2 × amount 2 is announced as 2 messages, and each text is "LR" + game
        // id + "*" + product id + "*" + order id.
        server.setPayType(G, 33, 0, 1);
        pay(item(5, 2, 2), false);
        click(dialogWith(R.id.message, "将发送 2 条短信"), R.id.button1);
        ShadowSmsManager.TextSmsParams s = sms().getLastSentTextMessageParams();
        assertEquals("10650331001", s.getDestinationAddress());
        sms().clearLastSentTextMessageParams();
        waitFor("notify", () -> !server.requests("/pay/sms/notify").isEmpty());
        Map<String, String> n = server.requests("/pay/sms/notify").get(0);
        assertEquals("LR1001*5*" + n.get("orderId") + "|2", s.getText() + "|" + n.get("count"));
        // After the first message the pay_send dialog shows, and the second identical message is
        // sent only once the looper advances 2 seconds.
        dialogWith(R.id.message, str(R.string.pay_send));
        assertNull(sms().getLastSentTextMessageParams());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(s.getText(), sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void popTypeDecidesTheConfirmation() throws Exception {
        play("13800000000");
        // Each row holds popType, whether fast buy is used, and whether a confirmation dialog
        // (button1 containing "购") is expected instead of an immediate SMS.
        int[][] cases = {{2, 1, 0}, {2, 0, 1}, {3, 0, 0}, {3, 1, 1}, {4, 1, 0}, {1, 0, 1}};
        for (int[] c : cases) {
            server.setPayType(G, 33, c[0], 1);
            sms().clearLastSentTextMessageParams();
            pay(item(5, 2, 1), c[1] == 1);
            waitFor("SMS or dialog", () -> sms().getLastSentTextMessageParams() != null
                    || showing(R.id.button1, "购") != null);
            Dialog confirm = showing(R.id.button1, "购");
            assertEquals("popType " + c[0] + " fast " + c[1], c[2] == 1, confirm != null);
            if (confirm != null) {
                confirm.dismiss();
            }
        }
        // An empty JSON carries no SMS channel, so only the pay_sms_null toast follows.
        SMSPurchaseHelper.getInstance().sendPay(new JSONObject());
        waitFor("no SMS channel", () -> ShadowToast.showedToast(str(R.string.pay_sms_null)));
    }

    @Test
    public void bindStepPaysAfterGatewayOrFallsBack() throws Exception {
        play("");
        server.setPayType(G, 33, 4, 1);
        // no gateway answer: the countdown runs out into the pay page
        AppConfig.smsGateway = "127.0.0.2";
        pay(item(5, 2, 1), false);
        waitFor("countdown", () -> countdown() != null);
        // Sixty-two one-second steps run the countdown out, after which the pay page opens.
        for (int i = 0; i < 62; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        web();

        // With the server as gateway and a sender number registered, the gateway line starts
        // "BD*", the number is bound to the account, and the pay SMS follows.
        AppConfig.smsGateway = GameServer.HOST;
        server.setSenderNumber("13900000000");
        pay(item(5, 2, 1), false);
        waitFor("SMS pay", () -> !server.requests("/pay/sms/notify").isEmpty());
        assertTrue(server.requests(GameServer.SMS_GATEWAY).get(0).get("line").startsWith("BD*"));
        assertEquals(3, server.requests("/pay/order").size());
        assertEquals("10650331001", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("13900000000", server.account("13900000000").mobile);

        // the gateway refuses (the number is taken): the pay page
        LoginUserInfo.getInstance().userId = server.addAccount("player2", "secret2");
        pay(item(5, 2, 1), false);
        web();
        ShadowSmsManager.TextSmsParams bind = sms().getLastSentTextMessageParams();
        // The bind SMS goes to 10691001 carrying the gateway line verbatim.
        assertEquals("10691001 " + server.requests(GameServer.SMS_GATEWAY).get(1).get("line"),
                bind.getDestinationAddress() + " " + bind.getText());

        // on unicom with type 14 supported the carrier SDK orders instead
        sim("46001");
        AppConfig.paySupport = "2.33.14";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.2.15"));
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:0f");
        shadowOf(activity.getApplicationContext().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        pay(item(5, 2, 1), false);
        waitFor("type 14 order", () -> "14".equals(last("/pay/order").get("payType")));
        JSONObject extra = new JSONObject(last("/pay/order").get("extra"));
        assertEquals("010000002015 aabbccddee0f", extra.get("ipaddress") + " " + extra.get("macaddress"));
    }

    // J9
    @Test
    public void mmChannelFetchesMissedConfigAndOrdersThreeSecondsAfterInit() throws Exception {
        server.stop(); // unreachable while the app starts: no MM config
        startApp();
        // A log under ThirdPurchaseHelper marks that the startup config fetch failed.
        waitFor("config fetch failed", () -> !ShadowLog.getLogsForTag("ThirdPurchaseHelper").isEmpty());
        server = GameServer.start();
        LoginUserInfo.getInstance().userId = server.addAccount("player1", "secret1");
        com.lannoria.pay.mm.ThirdPartyPay mm = com.lannoria.pay.mm.ThirdPartyPay.getInstance();
        server.setPayType(G, 2, 0, 0);
        // Only the next MM order succeeds, which leaves the later pay unpaid.
        Purchase.succeedNextOrderForTest();
        pay(item(7, 6, 2), false);
        waitFor("MM init", () -> mm.getInitStatusCode() == 100);
        // Exactly one config request shows the missed config was fetched once, at pay time.
        assertEquals(1, server.requests("/pay/config").size());
        assertNotNull(dialogWith(R.id.tv_progress, ""));
        assertNull(mm.getPayInfo());
        // Until three seconds pass after init there is no payInfo and the progress dialog stays
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("paid", () -> ShadowToast.showedToast(str(R.string.pay_success)));
        assertNotNull(mm.getPayInfo());
        assertNull(showing(R.id.tv_progress, ""));
        // unpaid: cancelled, the pay page offered
        pay(item(7, 6, 2), false);
        web();
    }

    // J10
    @Test
    public void cmPaySendsBillingSmsAndReportsUnconfirmedOrder() throws Exception {
        play("");
        // Clears the static CM state left by earlier tests.
        cmReset();
        AppConfig.isDouniuCMPay = true;
        sim("46000");
        PayOrderInfo p = item(9, 10, 3);
        // The extra text is shown as a toast next to the confirmation.
        p.extra = "tip";
        pay(p, false);
        // Price 10 becomes 1000 points at 100 points per yuan.
        Dialog d = dialogWith(R.id.message, "Coins(Bag) , 资费 1000.0点 ( 1元=100点 ), 即从您的话费中扣取10.0元");
        assertTrue(ShadowToast.showedToast("tip"));
        click(d, R.id.button1);
        waitFor("billing SMS", () -> sms().getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams s = sms().getLastSentTextMessageParams();
        // The order id is the last 16 characters of the billing SMS, whose text equals the payCode
        // the server holds for that order.
        String order = s.getText().substring(s.getText().length() - 16);
        assertEquals("10650031001 " + server.order(order).payCode, s.getDestinationAddress() + " " + s.getText());
        // The gift is "productId.amount": 9.3.
        assertEquals("9.3", server.requests("/pay/cm").get(0).get("gift"));
        // pendingOrders maps the order to product 9 until 600 seconds pass, so it survives 599 and
        // is gone one second later.
        assertEquals(Integer.valueOf(9), CMPurchaseHelper.pendingOrders.get(order));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599));
        assertTrue(CMPurchaseHelper.pendingOrders.containsKey(order));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CMPurchaseHelper.pendingOrders.isEmpty());
    }

    @Test
    public void cmRepeatBuyFinishCheckAndMissingBillingInfo() throws Exception {
        play("");
        cmReset();
        PayOrderInfo p = item(9, 10, 1);
        CMPurchaseHelper.sendBillingMsg(activity, p);
        waitFor("first", () -> CMPurchaseHelper.pendingOrders.size() == 1);
        String first = CMPurchaseHelper.pendingOrders.keySet().iterator().next();
        sms().clearLastSentTextMessageParams();
        // Buying the same product while it is pending asks for confirmation and sends nothing
        // until confirmed.
        CMPurchaseHelper.sendBillingMsg(activity, p);
        Dialog d = dialogWith(R.id.message, "您刚才已经购买了道具 Coins , 您是否再次购买该道具?");
        assertNull(sms().getLastSentTextMessageParams());
        click(d, R.id.button1);
        assertEquals(2, CMPurchaseHelper.pendingOrders.size());
        assertNotNull(sms().getLastSentTextMessageParams());
        // finishCheck takes effect only after the looper drains, and isRepeatBuy(9) stays true
        // because the second order is still pending.
        CMPurchaseHelper.finishCheck(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CMPurchaseHelper.pendingOrders.containsKey(first));
        assertTrue(CMPurchaseHelper.isRepeatBuy(9));
        assertFalse(CMPurchaseHelper.isRepeatBuy(8));

        // no billing info (logged out): nothing is sent
        sms().clearLastSentTextMessageParams();
        // Logged out, no billing info can be had, so only a failure toast appears.
        LoginUserInfo.getInstance().userId = null;
        CMPurchaseHelper.sendBillingMsg(activity, item(8, 10, 1));
        waitFor("failure toast", () -> ShadowToast.showedToast("获取道具计费信息失败, 请您检查网络后重试, 谢谢您的支持"));
        assertNull(sms().getLastSentTextMessageParams());
    }

    // J12
    @Test
    public void webPayPageResultReachesListener() throws Exception {
        String uid = play("");
        pay(item(7, 6, 2), false);
        ZenPayWebDialog d = dialog(ZenPayWebDialog.class);
        Uri u = Uri.parse((String) field(d, "url"));
        // The page URL carries userId, propId 7, pnum 2, money 6.0 and supportType 2.33.
        assertEquals(uid + " 7 2 6.0 2.33", u.getQueryParameter("userId") + " " + u.getQueryParameter("propId")
                + " " + u.getQueryParameter("pnum") + " " + u.getQueryParameter("money") + " "
                + u.getQueryParameter("supportType"));
        // Pulls the digits inside the element with id="orderId" from the page body.
        String id = fetch(u.toString()).replaceAll("(?s).*id=\"orderId\">(\\d+)<.*", "$1");
        server.markPaid(id);
        WebView web = (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        // fetch returns the submit redirect's Location, which is handed to the WebView client.
        // Accepting it closes the dialog and delivers the JSON with the orderId.
        String result = fetch(GameServer.BASE + "/pay/web/submit?orderId=" + id);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result));
        assertEquals(id, new JSONObject(results.get(0).substring(3)).get("orderId"));
        assertFalse(d.isShowing());

        // Left unpaid, the same submit path reports error 302 as the second result.
        pay(item(7, 6, 2), false); // not paid this time
        d = dialog(ZenPayWebDialog.class);
        web = (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        id = fetch((String) field(d, "url")).replaceAll("(?s).*id=\"orderId\">(\\d+)<.*", "$1");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                fetch(GameServer.BASE + "/pay/web/submit?orderId=" + id));
        assertEquals("error 302", results.get(1));
    }

    // ---- helpers ----

    private String play(String mobile) {
        // Creates the account, starts the app, then sets userId so later pay calls run as that
        // player.
        String id = server.addAccount("player1", "secret1", mobile);
        startApp();
        LoginUserInfo.getInstance().userId = id;
        return id;
    }

    static PayOrderInfo item(int id, double price, int amount) {
        PayOrderInfo p = new PayOrderInfo();
        p.productId = id;
        p.price = price;
        p.amount = amount;
        // 60000 coin per unit is the base the tips texts compute from.
        p.coin = 60000;
        p.subject = "Coins";
        p.description = "Bag";
        p.res_path = "icon/coin.png";
        return p;
    }

    private void pay(PayOrderInfo info, boolean fastBuy) {
        LannoRiaPlatform.getInstance().pay(info, listener, fastBuy);
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private void sim(String operator) {
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator(operator);
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private Map<String, String> last(String path) {
        List<Map<String, String>> list = server.requests(path);
        return list.get(list.size() - 1);
    }

    /**
     * Wraps reflection failures in AssertionError so the test fails at that point.
     */
    private static Object field(Object target, String name) {
        try {
            return readField(target, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private <T extends Dialog> T dialog(Class<T> type) {
        waitFor(type.getSimpleName(), () -> showing(type) != null);
        return showing(type);
    }

    /**
     * Scans from the newest shown dialog back, so the most recent showing one of the type wins
     * over older ones still listed.
     */
    private static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (type.isInstance(all.get(i)) && all.get(i).isShowing()) {
                return type.cast(all.get(i));
            }
        }
        return null;
    }

    /** A showing dialog whose view id holds text containing part. */
    private static Dialog showing(int id, String part) {
        // Matches by substring on the given view and returns the first showing dialog in shown
        // order.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.findViewById(id);
            if (d.isShowing() && v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
                return d;
            }
        }
        return null;
    }

    private Dialog dialogWith(int id, String part) {
        waitFor("dialog with " + part, () -> showing(id, part) != null);
        return showing(id, part);
    }

    private static Dialog countdown() {
        // Matches any shown dialog with the timer view, without checking that it is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.ys_tv_timer) != null) {
                return d;
            }
        }
        return null;
    }

    /** The pay page opened: closes it and answers its address. */
    private String web() {
        ZenPayWebDialog d = dialog(ZenPayWebDialog.class);
        d.dismiss();
        return (String) field(d, "url");
    }

    /**
     * Dismissing each dialog lets the next call find a fresh one, and hidden buttons read "-".
     */
    private String buttons() {
        LannoRiaDialog d = dialog(LannoRiaDialog.class);
        d.dismiss();
        return label(d, R.id.button1) + "|" + label(d, R.id.button2);
    }

    private static String label(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "-";
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    /**
     * Appends each URLSpan's URL after the text, so links such as tel:4005550100 show in the
     * compared string.
     */
    private static String tips(SpannableStringBuilder span) {
        StringBuilder s = new StringBuilder(span.toString());
        for (URLSpan u : span.getSpans(0, span.length(), URLSpan.class)) {
            s.append(' ').append(u.getURL());
        }
        return s.toString();
    }

    static void cmReset() throws Exception {
        CMPurchaseHelper.pendingOrders.clear();
        CMPurchaseHelper.billingMsg = null;
        CMPurchaseHelper.phoneNum = null;
        // The handler is rebuilt from CMPurchaseHelper's first anonymous class ("$1") through its
        // private no-arg constructor and cast to Handler.
        if (CMPurchaseHelper.handler == null) { // a destroyed activity let it go (removeCMPayMsg)
            java.lang.reflect.Constructor<?> c = Class.forName(CMPurchaseHelper.class.getName() + "$1")
                    .getDeclaredConstructor();
            c.setAccessible(true);
            CMPurchaseHelper.handler = (Handler) c.newInstance();
        }
    }

    /** GET without following redirects: the Location, or else the body. */
    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Not following redirects keeps the submit's Location, which is the address the WebView
        // client must see.
        c.setInstanceFollowRedirects(false);
        try (InputStream in = c.getInputStream()) {
            String location = c.getHeaderField("Location");
            return location != null ? location : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
