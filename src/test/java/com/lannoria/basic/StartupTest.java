/*
 * Robolectric tests of app startup against the local test server. They cover the settings and pay
 * config loaded on launch, and the wake lock following the Activity's resume and pause. They also
 * cover the offline dialog's retry and close buttons, and where the embedded web view is placed
 * across calls and after the Activity is recreated. Checks wait on the main looper because
 * requests finish in the background.
 */
package com.lannoria.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.lannoria.AppTestBase;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.sdk.EmbedWebView;
import com.lannoria.sdk.R;
import com.lannoria.stubs.GameServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class StartupTest extends AppTestBase {

    @Test
    public void startInitialisesPlatformThenGameAndHoldsWakeLockWhileResumed() throws Exception {
        server.setAccountLimit("1001", 7);
        // Set to a value other than the server's 7, so seeing 7 later proves the value came from
        // the server's config.
        AppConfig.accountLimit = 2;
        startApp();

        // Settings read (channel + mmiap.xml's channel), then the pay channels of paySupport ("2.33") fetch their config.
        assertEquals("1001", AppConfig.gameId);
        assertEquals("100.0000000000", AppConfig.channel);
        waitFor("game init", this::gameStarted);
        // Both conditions must hold: a recorded request alone does not mean the reply has been
        // stored in payConfig.
        waitFor("MM config", () -> !server.requests("/pay/config").isEmpty() && mmConfig() != null);
        JSONObject config = mmConfig();
        assertEquals(2, config.optInt("payType"));
        assertEquals("300001001002", config.optString("appId"));
        // The expected key is the MD5 of appId followed by the server's game key, cut to its first
        // 16 hex characters and upper-cased.
        assertEquals(BaseHelper.md5("300001001002" + GameServer.GAME_KEY).substring(0, 16).toUpperCase(),
                config.optString("appKey"));
        waitFor("accountLimit from /sdk/config", () -> AppConfig.accountLimit == 7);

        // The wake lock is held while resumed, released on pause and taken again on resume.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
    }

    @Test
    public void offlineStartShowsNetworkDialogUntilRetryOnline() {
        // Cleared so the later wait can tell that an update check ran once the device was online.
        AppConfig.updateVersionName = null;
        setNetwork(null);
        startApp();
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // Retry while still offline: the test expects a toast, the dialog still open, no game view
        // and no /update request.
        dialog.findViewById(R.id.button1).performClick();
        settle();
        assertEquals(activity.getString(R.string.network_retry), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(gameStarted());
        assertTrue(server.requests("/update").isEmpty());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Same dialog, now with mobile data: this retry starts the game and closes the dialog.
        dialog.findViewById(R.id.button1).performClick();
        waitFor("game init", this::gameStarted);
        assertFalse(dialog.isShowing());
        waitFor("quiet update check", () -> "1.0".equals(AppConfig.updateVersionName));
    }

    @Test
    public void closingTheNetworkDialogExitsWithCodeOne() {
        setNetwork(null);
        startApp();
        latestDialog().findViewById(R.id.btn_finish).performClick();
        // Runs posted work so the close handling finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(ShadowLog.getLogsForTag("LannoRiaPlatform").stream().anyMatch(l -> l.msg.equals("exit 1")));
    }

    @Test
    public void embedWebViewPlacesMovesAndHides() throws Exception {
        // The static instance is reset so that no view left over from another test is reused.
        Field field = EmbedWebView.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        startApp();
        EmbedWebView.showEmbedWebView("{\"x\":10,\"y\":300,\"width\":200,\"height\":100,\"url\":\"http://h/a\"}");
        shadowOf(Looper.getMainLooper()).idle();
        EmbedWebView view = (EmbedWebView) field.get(null);
        assertEquals(activity.getWindow().getDecorView(), view.getRootView());
        // The asserted top is y minus height, 300 - 100 = 200, while x, width and height pass
        // through unchanged.
        assertWebView(view, 10, 200, 200, 100, "http://h/a");

        EmbedWebView.showEmbedWebView("{\"x\":50,\"y\":400,\"width\":120,\"height\":60,\"url\":\"http://h/b\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier object is checked again: the second call moves it to 400 - 60 = 340 and
        // loads the new URL, still with a single WebView child.
        assertWebView(view, 50, 340, 120, 60, "http://h/b");

        EmbedWebView.showEmbedWebView("close");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.getVisibility());

        // a recreated Activity (rotation) shows a view of its own
        activity = controller.recreate().get();
        EmbedWebView.showEmbedWebView("{\"x\":10,\"y\":300,\"width\":200,\"height\":100,\"url\":\"http://h/c\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Read again from the static field, because after recreation the view must belong to the
        // new Activity's window.
        assertEquals(activity.getWindow().getDecorView(), ((EmbedWebView) field.get(null)).getRootView());
    }

    private static void assertWebView(EmbedWebView view, int x, int y, int w, int h, String url) {
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, view.getChildCount());
        WebView web = (WebView) view.getChildAt(0);
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) web.getLayoutParams();
        // All four numbers are compared as one string, so a mismatch shows them together.
        assertEquals(x + "," + y + " " + w + "x" + h, lp.x + "," + lp.y + " " + lp.width + "x" + lp.height);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    private boolean gameStarted() {
        // The game counts as started once a view with the game tag is in the window.
        return activity.getWindow().getDecorView().findViewWithTag(Cocos2dxActivity.GAME_VIEW_TAG) != null;
    }

    private JSONObject mmConfig() {
        try {
            // payConfig is private, so it is read through readField on the singleton.
            return (JSONObject) readField(com.lannoria.pay.mm.ThirdPartyPay.getInstance(), "payConfig");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
