/*
 * Tests LannoRiaPlatform's login flow, the floating RayMenu and the update check under Robolectric
 * against the stub server. login() either starts LoginActivity, which the tests take from the
 * started-activity queue and build themselves, or logs in directly for a remembered or third-party
 * account. The shared listener writes the outcome into `result`, which the tests poll. Other
 * checks cover what LoginUserInfo and the preferences hold afterwards, and how the menu follows
 * the activity lifecycle.
 */
package com.lannoria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.sdk.menu.RayMenu;
import com.lannoria.stubs.GameServer;
import com.lannoria.thirdparty.ThirdPartyLauncher;
import com.lannoria.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class LoginTest extends AppTestBase {
    private final String[] result = new String[2]; // onComplete data, onError
    /**
     * JUnit creates a fresh instance for each test, so `result` starts as two nulls in every test.
     */
    private final RequestListener listener = new RequestListener() {
        @Override
        public void onComplete(String data) {
            result[0] = data;
        }

        @Override
        public void onError(ZenException e) {
            // The error is kept only as text.
            result[1] = String.valueOf(e);
        }
    };

    private LannoRiaPlatform platform() {
        return LannoRiaPlatform.getInstance();
    }

    private LoginActivity loginScreen() {
        // Peeking leaves the intent queued, so the next call can consume it and return it.
        waitFor("login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so the screen is built from the captured
        // intent to keep its extras.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void submit(LoginActivity login, String account, String password) {
        ((TextView) login.findViewById(R.id.et_login_account)).setText(account);
        ((TextView) login.findViewById(R.id.et_login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    private String message() {
        TextView message = latestDialog().findViewById(R.id.message);
        // Returns "" for dialogs without a message view, such as the progress dialog.
        return message == null ? "" : message.getText().toString();
    }

    private void waitToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginScreenFillsUserRemembersAccountAndCloses() {
        String userId = server.addAccount("player01", "secret1", "13800138000");
        startApp();
        // With false, login always goes through the screen instead of a remembered account.
        platform().login(false, listener);
        LoginActivity login = loginScreen();
        assertTrue(dialogShowing());
        // While the login screen is shown, the progress dialog stays up.
        assertTrue(latestDialog().findViewById(R.id.tv_progress) != null);
        // Starting the login wraps the game's control layout in the RayMenu.
        assertTrue(activity.findViewById(R.id.control_layout).getParent() instanceof RayMenu);

        submit(login, "player01", "secret1");
        waitFor("login", () -> result[0] != null);
        LoginUserInfo user = LoginUserInfo.getInstance();
        // The nickname defaults to the account name, and the mobile given at registration makes
        // this a mobile account.
        assertEquals(Arrays.asList(userId, "player01", "player01", "13800138000"),
                Arrays.asList(user.userId, user.account, user.nickName, user.mobile));
        assertTrue(user.isMobileAccount);
        assertEquals(Arrays.asList("player01"), LoginHelper.loadAccounts());
        PreferencesUtils p = PreferencesUtils.getInstance();
        assertEquals("secret1", p.getString("player01", ""));
        assertEquals("player01", p.getString(AccountHelper.RECENT_ACCOUNT, ""));
        // A successful login finishes the screen and saves the account and password.
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginErrorsShowServerMessageAndKeepTheScreen() {
        server.addAccount("player01", "secret1");
        startApp();
        // a remembered account whose password no longer holds: auto login falls back to the screen
        AccountHelper.saveRecentLogin("player01", "oldpass", false);
        platform().login(true, listener);
        LoginActivity login = loginScreen();
        // The failed auto login reports the server's text as a toast and then opens the screen.
        waitToast("帐号或密码错误");
        ShadowToast.reset();
        submit(login, "player01", "wrong1");
        waitToast("帐号或密码错误");
        settle();
        assertNull(result[0]);
        assertFalse(login.isFinishing());
        // Failed logins save nothing to the account list.
        assertTrue(LoginHelper.loadAccounts().isEmpty());
    }

    @Test
    public void rememberedAccountAndThirdLoginSkipTheScreen() {
        String userId = server.addAccount("player01", "secret1");
        AppConfig.mContext = RuntimeEnvironment.getApplication();
        AccountHelper.saveRecentLogin("player01", "secret1", false);
        startApp();
        // startApp loads the remembered account into LoginUserInfo before any login call.
        assertEquals("player01", LoginUserInfo.getInstance().account);
        platform().login(true, listener);
        waitFor("auto login", () -> result[0] != null);
        assertEquals(userId, LoginUserInfo.getInstance().userId);

        assertFalse(ThirdPartyLauncher.isThirdLogin);
        // The flag is static, so the finally block restores it to keep other tests unaffected.
        ThirdPartyLauncher.isThirdLogin = true;
        try {
            AppConfig.imei = "860000000000001";
            result[0] = null;
            platform().login(false, listener);
            waitFor("third login", () -> result[0] != null);
            // The third-party account is "third_" followed by AppConfig.imei, and the server gives
            // it a user id of its own.
            assertEquals("third_860000000000001", LoginUserInfo.getInstance().account);
            assertFalse(userId.equals(LoginUserInfo.getInstance().userId));
            settle();
            // The third-party path opens neither the login screen nor a dialog.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(dialogShowing());
        } finally {
            ThirdPartyLauncher.isThirdLogin = false;
        }
    }

    @Test
    public void floatingMenuItemsReachTheirTargetsAndFollowTheActivity() {
        // Clearing the value lets the test detect when the quiet startup check has run.
        AppConfig.updateVersionName = null;
        server.setLatestVersion("1001", "1.1", GameServer.BASE + "/download/game.apk");
        startApp();
        platform().login(false, null);
        loginScreen();
        waitFor("quiet update check", () -> AppConfig.updateVersionName != null);
        // Advancing the clock by three seconds lets delayed menu work run before the items are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RayMenu menu = (RayMenu) activity.findViewById(R.id.control_layout).getParent();
        ViewGroup items = menu.findViewById(R.id.ray_menu);
        assertEquals(View.VISIBLE, items.getVisibility());
        // The update badge shows because the server offers version 1.1.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.iv_new_update).getVisibility());
        int[] images = {R.drawable.composer_phone, R.drawable.composer_bbs, R.drawable.composer_update,
                R.drawable.composer_game, R.drawable.composer_account};
        String[] words = {"客服", "论坛", "更新", "游戏", "安全"};
        assertEquals(5, items.getChildCount());
        // The items must appear in this order; the clicks below rely on the positions.
        for (int i = 0; i < 5; i++) {
            View item = items.getChildAt(i);
            ImageView image = item.findViewById(R.id.iv_menu);
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            assertEquals(words[i], ((TextView) item.findViewById(R.id.tv_menu)).getText().toString());
        }

        items.getChildAt(0).performClick();
        waitFor("contact", () -> message().contains(activity.getString(R.string.contact_phone)));
        items.getChildAt(1).performClick();
        waitFor("forum", () -> latestDialog().findViewById(android.R.id.content) != null
                && ((ViewGroup) latestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
        WebView web = (WebView) ((ViewGroup) latestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AppConfig.bbs, shadowOf(web).getLastLoadedUrl());
        items.getChildAt(2).performClick();
        // Two /update requests are expected: the quiet check at startup and the one triggered by
        // the click.
        waitFor("update", () -> server.requests("/update").size() == 2 && message().contains("1.1"));
        items.getChildAt(3).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConfig.game, browser.getDataString());
        items.getChildAt(4).performClick();
        waitFor("bind dialog", () -> message().contains("绑定手机后"));
        // Marking the user as mobile switches the fifth item from the bind dialog to a toast
        // naming the number.
        LoginUserInfo.getInstance().isMobileAccount = true;
        LoginUserInfo.getInstance().mobile = "13800138000";
        items.getChildAt(4).performClick();
        waitToast("您的帐号已绑定手机13800138000");

        controller.pause();
        // Pausing the activity hides the menu, and resuming it shows the menu again.
        assertEquals(View.GONE, menu.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // A bogus width of 1 shows that gaining window focus recomputes the item layout.
        items.getLayoutParams().width = 1;
        controller.windowFocusChanged(true);
        assertFalse(items.getLayoutParams().width == 1);
        controller.pause().stop().destroy();
        // Destroying the activity detaches the menu from its parent.
        assertNull(menu.getParent());
    }

    @Test
    public void updateCheckOffersNewerVersionOrToastsNone() {
        AppConfig.updateVersionName = null;
        startApp();
        // With no newer version set on the server it reports 1.0, and the quiet check shows
        // nothing.
        waitFor("quiet update check", () -> "1.0".equals(AppConfig.updateVersionName));
        assertFalse(dialogShowing());
        // An explicit check with no newer version answers with the update_null toast instead of a
        // dialog.
        platform().checkUpdate(NetworkConfig.UPDATE_SERVER, true);
        waitToast(activity.getString(R.string.update_null));

        String url = GameServer.BASE + "/download/game.apk";
        server.setLatestVersion("1001", "1.1", url);
        platform().checkUpdate(NetworkConfig.UPDATE_SERVER, true);
        waitFor("update dialog", this::dialogShowing);
        // The update dialog's button opens the download URL in a browser.
        latestDialog().findViewById(R.id.button1).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }
}
