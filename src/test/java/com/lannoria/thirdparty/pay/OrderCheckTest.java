/*
 * Checks how saved purchase orders are verified against the test GameServer and released once the
 * server marks them paid. MM orders are persisted in the order SharedPreferences file, posted with
 * an md5 signature to the check path carried in their extra string, and removed only after a paid
 * answer. Google-style orders reach the delivery callback only when paid. Each test calls startApp
 * first, then triggers checks and waits for toasts or for dialogs found by their exact message
 * text. Stopping and restarting the server exercises the retry dialog.
 */
package com.lannoria.thirdparty.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.lannoria.AppTestBase;
import com.lannoria.platform.BaseHelper;
import com.lannoria.sdk.R;
import com.lannoria.stubs.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** MM and Google Play order checks against the stand-in server. */
public class OrderCheckTest extends AppTestBase {

    /**
     * The check URL rides as the fourth comma field of an MM extra string, which is where the
     * helper posts its check.
     */
    static final String CHECK = GameServer.BASE + GameServer.MM_CHECK_PATH;

    // J11
    @Test
    public void mmOrderIsSavedCheckedAndRemovedOncePaid() {
        startApp();
        // From the assertion below, the fields map to payCode 30000100100201, orderId T1 and
        // paymentId P1, and the sign is md5 of "P1T130000100100201" plus GAME_KEY, so paymentId,
        // orderId and payCode are hashed in that order.
        String extra = "30000100100201,T1,P1," + CHECK;
        MMPurchaseHelper.checkOrder(extra);
        waitFor("check", () -> server.requests(GameServer.MM_CHECK_PATH).size() == 1);
        Map<String, String> r = server.requests(GameServer.MM_CHECK_PATH).get(0);
        assertEquals("P1 T1 30000100100201 " + BaseHelper.md5("P1T130000100100201" + GameServer.GAME_KEY),
                r.get("paymentId") + " " + r.get("orderId") + " " + r.get("payCode") + " " + r.get("sign"));
        // The whole extra string is saved under key "1" until a paid check clears it.
        assertEquals(extra, saved().getString("1", null));
        server.markPaid("P1");
        // A second pass after markPaid shows the success dialog and deletes the saved entry.
        PurchaseHelper.getInstance().checkMissOrder();
        says(R.string.pay_success_tips);
        assertNull(saved().getString("1", null));
    }

    @Test
    public void mmCheckFailuresKeepOrdersUntilEachIsPaid() throws Exception {
        startApp();
        MMPurchaseHelper.checkOrder("30000100100201,T1,P1," + CHECK);
        MMPurchaseHelper.checkOrder("30000100100202,T2,P2," + CHECK);
        waitFor("saved", () -> server.requests(GameServer.MM_CHECK_PATH).size() == 2);
        server.markPaid("P1");
        PurchaseHelper.getInstance().checkMissOrder();
        // One pass handles both saved orders: P1 succeeds while P2 only raises a not-paid toast
        // and stays saved.
        waitFor("unpaid toast", () -> ShadowToast.showedToast("order P2 not paid"));
        says(R.string.pay_success_tips).dismiss();
        assertNull(saved().getString("1", null));
        settle();
        // An unpaid answer is not a failure, so no error dialog may appear after the looper
        // settles.
        assertEquals(null, showing(activity.getString(R.string.pay_error_tips)));

        // the check cannot be made: retry dialog, retried once the server answers
        server.stop();
        PurchaseHelper.getInstance().checkMissOrder();
        Dialog retry = says(R.string.pay_error_tips);
        // The restarted instance gets the paid mark before the retry button is clicked.
        server = GameServer.start();
        server.markPaid("P2");
        retry.findViewById(R.id.button1).performClick();
        says(R.string.pay_success_tips);
        assertNull(saved().getString("2", null));
    }

    @Test
    public void ggOrderRunsOnlyWhenPaidAndRetriesFailedRequest() throws Exception {
        startApp();
        // signedData is itself a JSON string holding orderId GPA.1, and the signature key is
        // spelled "signture".
        String data = "{\"signedData\":\"{\\\"orderId\\\":\\\"GPA.1\\\"}\",\"signture\":\"sig\"}";
        AtomicInteger delivered = new AtomicInteger();
        // The counter counts deliveries, and this first call, made while unpaid, ends in a toast
        // with none.
        GGPurchaseHelper.checkOrder(data, delivered::incrementAndGet);
        waitFor("unpaid toast", () -> ShadowToast.showedToast("order GPA.1 not paid"));
        server.markPaid("GPA.1");
        GGPurchaseHelper.checkOrder(data, delivered::incrementAndGet);
        waitFor("delivered", () -> delivered.get() == 1);

        server.stop();
        // With the server down the request fails, and the retry button resends it once the server
        // is back.
        GGPurchaseHelper.checkOrder(data, delivered::incrementAndGet);
        Dialog retry = says(R.string.pay_error_tips);
        server = GameServer.start();
        server.markPaid("GPA.1");
        retry.findViewById(R.id.button1).performClick();
        waitFor("delivered on retry", () -> delivered.get() == 2);
    }

    private SharedPreferences saved() {
        // Mode 0 opens the MM order file privately, and entries are read as strings by order slot.
        return activity.getSharedPreferences(MMPurchaseHelper.ORDER_MM_SMS, 0);
    }

    /**
     * Polls until a showing dialog's message equals the text, then returns it so the caller can
     * click or dismiss it.
     */
    private Dialog says(int text) {
        String message = activity.getString(text);
        waitFor(message, () -> showing(message) != null);
        return showing(message);
    }

    /**
     * Matches exactly on R.id.message and returns the first showing dialog in shown order,
     * skipping any without that view.
     */
    private static Dialog showing(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView v = d.findViewById(R.id.message);
            if (d.isShowing() && v != null && message.equals(v.getText().toString())) {
                return d;
            }
        }
        return null;
    }
}
