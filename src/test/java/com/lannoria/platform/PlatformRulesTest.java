/*
 * Robolectric tests of platform rules. They cover the async request runner's parameter encoding
 * and its start and end callbacks, and how handleResponse turns a reply into success, a toast or
 * silence. They also cover which pay type and channels enable third-party pay, and the width clamp
 * for resized dialog content.
 */
package com.lannoria.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;

import com.lannoria.AppTestBase;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.stubs.GameServer;
import com.lannoria.util.DecideUtils;
import com.lannoria.util.LayoutUtils;
import com.lannoria.util.RequestUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class PlatformRulesTest extends AppTestBase {

    /** Runs a GET through AsyncZenRunner with a listener of the (int, char[]) forms; answers "start ok|err code body". */
    private static String get(String url, NetworkParameters params) throws Exception {
        // The future hands the callback's result to the test thread, which waits up to 10 seconds;
        // onStart writes to seen first, so a result beginning with "start " proves it came before
        // the end callback.
        CompletableFuture<String> result = new CompletableFuture<>();
        StringBuilder seen = new StringBuilder();
        AsyncZenRunner.request(url, params, "GET", new RequestListener() {
            @Override
            public void onStart() {
                seen.append("start ");
            }

            @Override
            public void onComplete(int code, char[] data) {
                result.complete(seen + "ok " + code + " " + new String(data));
            }

            @Override
            public void onError(int code, char[] message) {
                result.complete(seen + "err " + code + " " + new String(message));
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void requestsSendEncodedParamsAndReportEveryEnd() throws Exception {
        NetworkParameters params = new NetworkParameters();
        params.add("gameId", "1001");
        // Holds &, =, a space, + and a non-ASCII character, so the server reading back the same
        // string shows that each one was encoded.
        params.add("channel", "a&b=c 中+");
        // An int parameter reaches the server as the text "3".
        params.add("version", 3);
        assertTrue(get(GameServer.BASE + "/update", params).startsWith("start ok 0 {"));
        assertEquals("a&b=c 中+", server.requests("/update").get(0).get("channel"));
        assertEquals("3", server.requests("/update").get(0).get("version"));

        assertTrue(get(GameServer.BASE + "/nowhere", params).startsWith("start err 404 "));
        // Nothing answers on port 1 here, and a failure without an HTTP status comes back as code
        // -1.
        assertTrue(get("http://127.0.0.1:1/update", null).startsWith("start err -1 "));
    }

    @Test
    public void handleResponseRunsOnSuccessAndToastsOrSilencesErrors() {
        AppConfig.mContext = RuntimeEnvironment.getApplication();
        boolean[] ran = {false};
        // ret 1 counts as success: null is returned and the callback runs.
        assertNull(RequestUtils.handleResponse("{\"ret\":1}", () -> ran[0] = true, 5));
        settle();
        assertTrue(ran[0]);

        // ret 0 is an error that carries the passed code 5 and toasts the data text; the callback
        // does not run, so ran stays true.
        ZenException e = RequestUtils.handleResponse("{\"ret\":0,\"data\":\"bad sign\"}", () -> ran[0] = false, 5);
        settle();
        assertEquals(5, e.getErrorCode());
        assertEquals("bad sign", ShadowToast.getTextOfLatestToast());
        assertTrue(ran[0]);

        // A body that isn't JSON yields code 200, whatever code was passed, along with a generic
        // toast.
        assertEquals(200, RequestUtils.handleResponse("<html>", null, 7).getErrorCode());
        settle();
        assertEquals("No response from the web server.", ShadowToast.getTextOfLatestToast());
        // Reset so the count below sees only toasts from the next call.
        ShadowToast.reset();
        // An empty body with 302 keeps that code and shows no toast.
        assertEquals(302, RequestUtils.handleResponse("", null, 302).getErrorCode());
        settle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void thirdPaySupportOnlyForType22OnItsChannels() {
        AppConfig.payType = 22;
        // Type 22 with either listed channel enables third-party pay; another channel, or another
        // type, does not.
        AppConfig.channel = "100.2200110945";
        assertTrue(DecideUtils.isThirdPaySupport());
        AppConfig.channel = "100.3003865216";
        assertTrue(DecideUtils.isThirdPaySupport());
        AppConfig.channel = "100.0000000000";
        assertFalse(DecideUtils.isThirdPaySupport());
        AppConfig.payType = 2;
        AppConfig.channel = "100.2200110945";
        assertFalse(DecideUtils.isThirdPaySupport());
        // Reloads AppConfig from the app, so later tests don't see the values set here.
        AppConfig.setAppInfo(RuntimeEnvironment.getApplication());
    }

    @Test
    public void newDialogWidthStaysBetweenHalfAndCapOfTheScreen() {
        AppConfig.mContext = RuntimeEnvironment.getApplication();
        DisplayMetrics dm = AppConfig.mContext.getResources().getDisplayMetrics();
        View view = new View(AppConfig.mContext);
        // portrait: a narrow view is widened to half the screen, a wide one narrowed to 0.8
        int[][] cases = {{10, (int) (dm.widthPixels * 0.5)}, {10000, (int) (dm.widthPixels * 0.8f)}};
        for (int[] c : cases) {
            view.measure(MeasureSpec.makeMeasureSpec(c[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
            int[] size = LayoutUtils.setNewResizeContentView(view);
            // Expected width on a 1080 px screen: 540 for the 10 px view and 864 for the 10000 px
            // view, while the height of 10 passes through.
            assertEquals(c[1], MeasureSpec.getSize(size[0]));
            assertEquals(10, MeasureSpec.getSize(size[1]));
        }
    }
}
