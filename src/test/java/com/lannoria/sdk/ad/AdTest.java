/*
 * Covers the ad subsystem under Robolectric with a stub server serving ad XML, images and report
 * endpoints. On WiFi, AdHelper fetches the XML and AdXmlParser turns it into Entry objects kept in
 * AdInfo. On return from the background, or when showAdDialog is called, entries are offered one
 * at a time in LannoRiaDialog, and exit() may first show LannoRiaExitDialog. Offers, clicks and
 * startup are reported to the server with device, game, user and ad fields, and images are cached
 * under files/image. Helpers wait on AdHelper's log lines and on dialogs, and read the ids of
 * reports in arrival order.
 */
package com.lannoria.sdk.ad;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.AppTestBase;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.sdk.R;
import com.lannoria.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Ads: config, ad dialog, exit ad and reports (jobs first, then the rules they rest on). */
public class AdTest extends AppTestBase {

    /** As on a device, a file that is not an image decodes to null. */
    @Before
    public void noBitmapFromInvalidData() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    static boolean logged(String tag, String msg) {
        // AdHelper logs "finished==true" or "finished==false" after a parse, and tests wait on
        // those exact lines.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> msg.equals(l.msg));
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static List<String> ids(GameServer server, String path) {
        List<String> ids = new ArrayList<>();
        // Keeps the "id" parameter of each request in arrival order, so tests can compare the
        // sequence of offers.
        server.requests(path).forEach(r -> ids.add(r.get("id")));
        return ids;
    }

    /** Starts on WiFi and waits until the served ad XML is parsed. */
    void startWithAds() {
        setNetwork(TYPE_WIFI);
        startApp();
        waitFor("ad XML", () -> logged(AdHelper.TAG, "finished==true"));
    }

    LannoRiaDialog waitForAd(String title) {
        // Matching the title avoids picking up an earlier ad dialog or any other dialog.
        waitFor(title, () -> latestDialog() instanceof LannoRiaDialog && dialogShowing()
                && title.equals(text(latestDialog(), R.id.tv_title)));
        return (LannoRiaDialog) latestDialog();
    }

    /** The next ACTION_VIEW the app started (other started screens are passed over), or null. */
    String browsed() {
        // Each call consumes intents from the queue, so an intent skipped here is never returned
        // later.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                return i.getDataString();
            }
        }
        return null;
    }

    @Test
    public void configOnWifiIsParsedIntoAdInfo() {
        GameServer.Ad ad = server.addAd(5, "download", "Five").action("下载", "browser", "http://x/5");
        ad.summary = "S5";
        ad.tips = "T5";
        startWithAds();

        AdXmlParser.Entry e = AdInfo.getInstance().getList().get(0);
        assertEquals(5, e.id);
        assertEquals("download|Five|S5|T5", e.type + "|" + e.title + "|" + e.summary + "|" + e.tips);
        // The stub server derives the icon and logo URLs from the ad id.
        assertEquals(GameServer.BASE + "/ad/image/icon-5.png", e.icon);
        assertEquals(GameServer.BASE + "/ad/image/logo-5.png", e.logo);
        AdXmlParser.Action a = e.actions.get(0);
        assertEquals("下载|browser|http://x/5", a.name + "|" + a.type + "|" + a.uri);
    }

    @Test
    public void returnFromBackgroundOffersTheAdsInTurn() {
        GameServer.Ad ad = server.addAd(1, "download", "First").action("下载", "browser", "http://x/1");
        ad.summary = "S1";
        ad.tips = "T1";
        server.addAd(2, "game", "Second").action("好", "apk", "").action("看", "webview", "http://x/2");
        startWithAds();
        controller.pause().stop().restart().resume(); // the app stayed in the foreground
        settle();
        // Returning while the app stayed in the foreground offers no ad and sends no report.
        assertTrue(server.requests("/ad/available").isEmpty());

        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // An empty process list makes the app look as if it had been in the background, so the
        // following resume offers an ad.
        shadowOf(am).setProcesses(new ArrayList<>());
        controller.pause().stop().restart().resume();
        LannoRiaDialog d = waitForAd("First");
        assertEquals("S1", text(d, R.id.tv_content));
        assertEquals("T1", text(d, R.id.tv_tips));
        assertEquals("下载", text(d, R.id.btn_okay));
        // An entry with one action hides the cancel row; the second action fills btn_cancel.
        assertEquals(View.GONE, d.findViewById(R.id.rel_cancel).getVisibility());
        waitFor("icon", () -> ((ImageView) d.findViewById(R.id.iv_icon)).getDrawable() != null);
        d.findViewById(R.id.btn_finish).performClick();

        controller.pause().stop().restart().resume();
        LannoRiaDialog d2 = waitForAd("Second");
        assertEquals("好", text(d2, R.id.btn_okay));
        assertEquals("看", text(d2, R.id.btn_cancel));
        assertEquals(View.VISIBLE, d2.findViewById(R.id.rel_cancel).getVisibility());
        // Each offer is reported to /ad/available in the order the cursor reached it.
        assertEquals(List.of("1", "2"), ids(server, "/ad/available"));
    }

    @Test
    public void exitShowsExitAdThenEndsTheGame() throws Exception {
        server.addAd(1, "exit", "Bye").action("看", "browser", "http://x/p");
        startWithAds();

        LannoRiaPlatform.getInstance().exit();
        // With an exit entry present, exit() shows the exit dialog instead of ending at once.
        LannoRiaExitDialog d = (LannoRiaExitDialog) latestDialog();
        assertTrue(d.isShowing());
        assertEquals("您要退出LannoRia吗", text(d, R.id.tv_title));
        ImageView poster = d.findViewById(R.id.iv_poster);
        waitFor("poster", () -> poster.getDrawable() != null);
        poster.performClick();
        // Clicking the poster opens the exit entry's action uri in a browser.
        assertEquals("http://x/p", browsed());
        d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(d.isShowing());

        LannoRiaPlatform.getInstance().exit();
        LannoRiaExitDialog d2 = (LannoRiaExitDialog) latestDialog();
        assertNotNull(((ImageView) d2.findViewById(R.id.iv_poster)).getDrawable()); // from the cache
        // A single logo download shows the second dialog was served from the file cache.
        assertEquals(1, server.requests("/ad/image/logo-1.png").size());
        d2.findViewById(R.id.btn_finish).performClick(); // continue
        assertFalse(d2.isShowing());
        // btn_finish only closes the dialog; the game keeps running.
        assertFalse(activity.isFinishing());

        File cached = new File(activity.getFilesDir(), "image/logo-1.png");
        Files.write(cached.toPath(), new byte[] {1}); // not an image: dropped from the cache
        LannoRiaPlatform.getInstance().exit();
        LannoRiaExitDialog d3 = (LannoRiaExitDialog) latestDialog();
        // The bytes decode to null (see the @Before rule), so the cached file is deleted.
        assertFalse(cached.exists());
        d3.findViewById(R.id.btn_okay).performClick();
        assertFalse(d3.isShowing());
        assertTrue(activity.isFinishing());
        // btn_okay ends the game: the activity finishes, the process is killed and "exit 1" is
        // logged.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(logged("LannoRiaPlatform", "exit 1"));
    }

    @Test
    public void reportsCarryDeviceGameUserAndAd() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        setNetwork(TYPE_MOBILE);
        startApp();
        // The bonus report is sent at startup even off WiFi.
        waitFor("bonus", () -> !server.requests("/ad/bonus").isEmpty());
        // Copied into a HashMap because Map.of is immutable and the map gains userId and id below.
        Map<String, String> expected = new HashMap<>(Map.of("imei", "860000000000001", "gameId", "1001",
                "channel", AppConfig.channel, "version", AppConfig.versionName));
        assertEquals(expected, server.requests("/ad/bonus").get(0));

        LoginUserInfo.getInstance().userId = "777";
        // requestAdEntry reports to /ad/request and testAdEntry reports to /ad/available, each
        // with the ad id and the current userId.
        AdHelper.getInstance().requestAdEntry(9);
        AdHelper.getInstance().testAdEntry(9, null);
        waitFor("reports", () -> !server.requests("/ad/request").isEmpty()
                && !server.requests("/ad/available").isEmpty());
        expected.put("userId", "777");
        expected.put("id", "9");
        assertEquals(expected, server.requests("/ad/request").get(0));
        assertEquals(expected, server.requests("/ad/available").get(0));
    }

    static List<AdXmlParser.Entry> parse(String xml) throws Exception {
        return new AdXmlParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Offers an ad through AdHelper and answers the dialog that shows. */
    LannoRiaDialog offer(String title) {
        AdHelper.getInstance().showAdDialog();
        return waitForAd(title);
    }

    WebView webDialog() {
        waitFor("web dialog", () -> !(latestDialog() instanceof LannoRiaDialog) && dialogShowing());
        Dialog d = latestDialog();
        return (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void parserReadsEntriesSkipsUnknownElementsAndRejectsBadIds() throws Exception {
        // Trace: the entry nested in the unknown <x> is ignored, and " 3 " and " T " are trimmed.
        // The <tips> inside unknown <more> is skipped, so the later <tips>t</tips> is the one
        // kept.
        List<AdXmlParser.Entry> list = parse("<ads><x><entry id=\"9\"/></x>"
                + "<entry id=\" 3 \" type=\"web\"><title> T </title><more><tips>no</tips></more>"
                + "<action name=\"a\" type=\"apk\" uri=\"u1\"/><action name=\"b\" type=\"browser\" uri=\"u2\"/>"
                + "<tips>t</tips></entry><entry><summary/></entry></ads>");
        assertEquals(2, list.size());
        AdXmlParser.Entry e = list.get(0);
        assertEquals("3|web|T|t", e.id + "|" + e.type + "|" + e.title + "|" + e.tips);
        assertEquals("b|browser|u2", e.actions.get(1).name + "|" + e.actions.get(1).type + "|" + e.actions.get(1).uri);
        AdXmlParser.Entry bare = list.get(1);
        // An entry without attributes gets id 0 and null type and icon, while an empty <summary/>
        // gives "".
        assertEquals("0|null|null|", bare.id + "|" + bare.type + "|" + bare.icon + "|" + bare.summary);
        assertTrue(bare.actions.isEmpty());
        // A non-numeric id, an unclosed element and a wrong root element each throw
        // XmlPullParserException.
        for (String bad : new String[] {"<ads><entry id=\"x\"/></ads>", "<ads><entry><title>a</ads>", "<list/>"}) {
            assertThrows(bad, XmlPullParserException.class, () -> parse(bad));
        }
    }

    @Test
    public void configIsNotAskedOffWifiAndMalformedXmlKeepsTheList() {
        server.addAd(1, "download", "One").action("a", "apk", "");
        setNetwork(TYPE_MOBILE);
        startApp();
        settle();
        assertTrue(server.requests("/ad/config").isEmpty());
        // Off WiFi no config is requested, so the list stays null.
        assertNull(AdInfo.getInstance().getList());

        List<AdXmlParser.Entry> before = new ArrayList<>();
        AdInfo.getInstance().setList(before);
        server.adXmlText = "<ads><entry id=\"1\"><title>a</ads>";
        setNetwork(TYPE_WIFI);
        AdHelper.getInstance().setContext(activity);
        AdHelper.getInstance().init();
        // Malformed XML is logged as finished==false.
        waitFor("parse", () -> logged(AdHelper.TAG, "finished==false"));
        assertEquals(1, server.requests("/ad/xml").size());
        // The list set before the failed parse is kept, not replaced.
        assertSame(before, AdInfo.getInstance().getList());
    }

    @Test
    public void cursorPassesOverUntypedAndExitWrapsAndShowsOneAtATime() {
        server.addAd(1, "download", "One").action("a", "apk", "");
        server.addAd(2, "exit", "Bye").action("a", "apk", "");
        server.addAd(3, "", "Plain").action("a", "apk", "");
        server.addAd(4, "game", "Four").action("a", "apk", "");
        startWithAds();
        offer("One");
        // A second call while a dialog is showing offers nothing and reports nothing.
        AdHelper.getInstance().showAdDialog(); // one is showing
        settle();
        assertEquals(List.of("1"), ids(server, "/ad/available"));
        latestDialog().dismiss();
        // Trace: after One, the cursor passes over the exit ad (2) and the untyped ad (3) to reach
        // Four, then wraps back to One.
        offer("Four").dismiss();
        offer("One").dismiss();
        assertEquals(List.of("1", "4", "1"), ids(server, "/ad/available"));

        // subList(1, 3) keeps only the exit and untyped entries, ids 2 and 3.
        AdInfo.getInstance().setList(new ArrayList<>(AdInfo.getInstance().getList().subList(1, 3)));
        AdHelper.getInstance().showAdDialog(); // only an exit and an untyped entry
        settle();
        // The count stays at three, so neither remaining entry was offered or reported.
        assertEquals(3, server.requests("/ad/available").size());
        assertFalse(dialogShowing());
    }

    @Test
    public void rejectedEntryIsDroppedAndTheNextTried() {
        for (int id = 1; id <= 3; id++) {
            server.addAd(id, "game", "Ad" + id).action("a", "apk", "");
        }
        // Trace: 1 is refused and dropped, so 2 shows. Next, 3 is refused and dropped and the
        // cursor wraps to 2. Finally 2 is refused too, which empties the list and leaves the
        // reports 1, 2, 3, 2, 2.
        server.setAdAvailable(1, false);
        server.setAdAvailable(3, false);
        startWithAds();
        offer("Ad2").dismiss();
        offer("Ad2").dismiss(); // 3 dropped, the cursor wraps
        server.setAdAvailable(2, false);
        AdHelper.getInstance().showAdDialog();
        waitFor("all dropped", () -> AdInfo.getInstance().getList().isEmpty());
        settle();
        assertFalse(dialogShowing());
        assertEquals(List.of("1", "2", "3", "2", "2"), ids(server, "/ad/available"));
    }

    @Test
    public void buttonsActOnTheirTypeAndCloseOrBackDismiss() {
        server.addAd(1, "download", "One").action("a", "apk", "").action("b", "browser", "http://x/1");
        server.addAd(2, "game", "Two").action("w", "webview", "http://x/2").action("r", "redirect", "http://x/r");
        startWithAds();
        LannoRiaDialog d = offer("One");
        // The cancel button runs the second action, a browser action that opens its uri and sends
        // a click report.
        d.findViewById(R.id.btn_cancel).performClick();
        assertEquals("http://x/1", browsed());
        waitFor("click report", () -> ids(server, "/ad/request").equals(List.of("1")));
        // Running the apk action closes the dialog.
        d.findViewById(R.id.btn_okay).performClick();
        assertFalse(d.isShowing());

        LannoRiaDialog d2 = offer("Two");
        d2.findViewById(R.id.btn_okay).performClick();
        // A webview action loads its uri in a plain dialog holding a WebView.
        assertEquals("http://x/2", shadowOf(webDialog()).getLastLoadedUrl());
        latestDialog().dismiss();
        d2.findViewById(R.id.btn_cancel).performClick();
        String url = shadowOf(webDialog()).getLastLoadedUrl();
        // A redirect action loads AD_REQUEST_SERVER with the ad id in the query, not its own uri.
        assertTrue(url, url.startsWith(NetworkConfig.AD_REQUEST_SERVER + "?") && url.contains("&id=2&"));
        latestDialog().dismiss();

        d2.findViewById(R.id.btn_finish).performClick();
        assertFalse(d2.isShowing());
        d2.show();
        // After reshowing, the back key also dismisses the dialog.
        d2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(d2.isShowing());
    }

    @Test
    public void iconIsDownloadedOnceIntoFilesImageAndScaledToTheScreen() throws Exception {
        server.addAd(1, "game", "One").action("a", "apk", "");
        startWithAds();
        LannoRiaDialog d = offer("One");
        ImageView icon = d.findViewById(R.id.iv_icon);
        waitFor("icon", () -> icon.getDrawable() != null);
        assertTrue(new File(activity.getFilesDir(), "image/icon-1.png").isFile());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The width is 96 * screen width / 960 in integer arithmetic: a 480-pixel screen gives 96
        // * 480 / 960 = 48.
        assertEquals(96 * width / 960, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        d.dismiss();

        LannoRiaDialog d2 = offer("One");
        assertNotNull(((ImageView) d2.findViewById(R.id.iv_icon)).getDrawable());
        // One request for the icon shows the second offer read it from files/image.
        assertEquals(1, server.requests("/ad/image/icon-1.png").size());
        d2.dismiss();

        File cached = new File(activity.getFilesDir(), "image/icon-1.png");
        Files.write(cached.toPath(), new byte[] {1}); // not an image: dropped from the cache
        offer("One");
        assertFalse(cached.exists());
    }

    @Test
    public void exitEndsAtOnceWithoutAnExitEntryFirst() {
        server.addAd(1, "download", "One").action("a", "apk", "");
        server.addAd(2, "exit", "Bye").action("a", "browser", "http://x/p");
        startWithAds();
        LannoRiaPlatform.getInstance().exit();
        // The first entry is not an exit ad, so exit() ends at once even though an exit ad comes
        // later.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        // With the list empty, exit() also ends at once and shows no exit dialog.
        AdHelper.getInstance().entries.clear();
        LannoRiaPlatform.getInstance().exit();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(latestDialog() instanceof LannoRiaExitDialog);
    }
}
