/*
 * Drives account management end to end under Robolectric, using the stub `server` and the app set
 * up by AppTestBase. Each test either logs in or starts the app, opens an AccountHelper or
 * LoginActivity dialog, clicks through it and then checks two things: the requests the server
 * received and the values PreferencesUtils kept. A login's password is stored under the account
 * name as its key, next to the RECENT_ACCOUNT, RECENT_PASSWORD and BIND_ACCOUNT keys. Because of
 * that, a rename or a bind must move the password from one key to another. Helpers here wrap the
 * repeated parts: logging in, checking an edit dialog and waiting for a result message.
 */
package com.lannoria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoria.AppTestBase;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

public class AccountTest extends AppTestBase {

    /**
     * Returns the user id only after LoginUserInfo carries the one the server assigned, so later
     * calls run as a logged-in user and tests can compare ids.
     */
    private String loginAs(String account, String password, String mobile) {
        String userId = server.addAccount(account, password, mobile);
        startApp();
        LoginHelper.requestLogin(account, password, null);
        waitFor("login", () -> userId.equals(LoginUserInfo.getInstance().userId));
        return userId;
    }

    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        // Yields "" when the dialog has no such view, so polling a progress dialog keeps waiting
        // instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    private String str(int id) {
        return activity.getString(id);
    }

    /** Checks the edit dialog (title image, hint, tips, length limit), then sends value. */
    private void edit(int titleImage, int hint, int tips, int max, String value) {
        Dialog d = latestDialog();
        ImageView title = d.findViewById(R.id.iv_title);
        assertEquals(titleImage, shadowOf(title.getDrawable()).getCreatedFromResId());
        EditText et = d.findViewById(R.id.et_365you);
        assertEquals(str(hint), et.getHint().toString());
        assertEquals(str(tips), text(d, R.id.et_365you_tips));
        // Reads the first input filter as a LengthFilter, so the dialog must install the length
        // limit before any other filter.
        assertEquals(max, ((InputFilter.LengthFilter) et.getFilters()[0]).getMax());
        et.setText(value);
        d.findViewById(R.id.button1).performClick();
    }

    private void modify(int method, String value) {
        AccountHelper.updateUserInfo(activity, method);
        // Any method other than MODIFY_ACCOUNT is checked as a password change; MODIFY_ACCOUNT
        // expects a 20-character limit and MODIFY_PASSWORD expects 12.
        boolean name = method == AccountHelper.MODIFY_ACCOUNT;
        edit(name ? R.drawable.iv_modify_account : R.drawable.iv_modify_password,
                name ? R.string.account_edit_hint : R.string.password_edit_hint,
                name ? R.string.account_tip : R.string.password_tip, name ? 20 : 12, value);
    }

    private void waitMessage(String message) {
        // Matches the whole message exactly, so a dialog still showing earlier text keeps the wait
        // going.
        waitFor("dialog " + message, () -> dialogShowing() && text(latestDialog(), R.id.message).equals(message));
    }

    private static String pref(String key) {
        // Missing keys read as "", so an expected "" means the key was cleared or never written.
        return PreferencesUtils.getInstance().getString(key, "");
    }

    @Test
    public void modifyPasswordAndAccountSendSignedChanges() {
        String userId = loginAs("player01", "secret1", "");
        modify(AccountHelper.MODIFY_PASSWORD, "newpass1");
        // The success text puts the new password on a second line after the fixed message.
        waitMessage(str(R.string.zg_modify_success_exp) + "\n新密码: newpass1");
        assertEquals("newpass1", server.account("player01").password);
        assertEquals("newpass1", pref(AccountHelper.RECENT_PASSWORD));
        // The password is also stored under the account name itself, the key that a rename must
        // move.
        assertEquals("newpass1", pref("player01"));

        modify(AccountHelper.MODIFY_ACCOUNT, "newname1");
        waitMessage(str(R.string.zg_modify_success));
        assertEquals(userId, server.account("newname1").userId);
        // Index 1 is the rename, because the password change was the first request to
        // /account/web.
        Map<String, String> sent = server.requests("/account/web").get(1);
        assertEquals(Arrays.asList(userId, "upName", "newname1"),
                Arrays.asList(sent.get("userId"), sent.get("act"), sent.get("val")));
        // the saved login follows the new name
        assertEquals("newname1", LoginUserInfo.getInstance().account);
        assertEquals(Arrays.asList("newname1"), LoginHelper.loadAccounts());
        // After the rename the password lives under "newname1" and the "player01" key reads empty,
        // so no stale entry remains for the old name.
        assertEquals(Arrays.asList("newname1", "newpass1", "newpass1", ""), Arrays.asList(pref(AccountHelper.RECENT_ACCOUNT),
                pref(AccountHelper.RECENT_PASSWORD), pref("newname1"), pref("player01")));
    }

    @Test
    public void badNamesSendNothingAndServerRefusalIsShown() {
        loginAs("player01", "secret1", "");
        server.addAccount("taken01", "secret2");
        // Each of these names is refused locally with the account_invalid toast, before any
        // request is made.
        for (String bad : new String[] {"abc12", "abc#1234", "帐号abcdef"}) {
            // Resetting per name ensures the asserted toast belongs to this attempt and not to the
            // previous one.
            ShadowToast.reset();
            modify(AccountHelper.MODIFY_ACCOUNT, bad);
            // Runs the main looper so the toast posted by the click is actually shown.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(bad, str(R.string.account_invalid), ShadowToast.getTextOfLatestToast());
        }
        settle();
        // Confirms the local check stopped every bad name before it reached the server.
        assertTrue(server.requests("/account/web").isEmpty());
        // '@' is accepted where '#' is not, so the check does not simply reject every symbol.
        assertTrue(AccountHelper.checkAccount("ab@123"));

        // This name passes the local check, so the refusal comes from the server and its text is
        // shown as the dialog message.
        modify(AccountHelper.MODIFY_ACCOUNT, "taken01");
        waitMessage("帐号已存在");
    }

    @Test
    public void bindMobileMovesTheAccountToTheNumber() {
        String userId = loginAs("player01", "secret1", "");
        server.setSenderNumber("13800138000");
        AccountHelper.bindMobile(activity);
        Dialog d = latestDialog();
        assertEquals(R.drawable.iv_bind_mobile,
                shadowOf(((ImageView) d.findViewById(R.id.iv_title)).getDrawable()).getCreatedFromResId());
        // The message opens with the current account name.
        assertTrue(text(d, R.id.message).startsWith("player01，"));
        assertEquals(str(R.string.mobile_bind_send_tips), text(d, R.id.message_hint));
        d.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The send toast appears as soon as the button is clicked, before the server confirms the
        // binding.
        assertEquals(str(R.string.mobile_bind_send_already), ShadowToast.getTextOfLatestToast());

        // The format takes the number first and the old account name second.
        waitMessage(String.format(str(R.string.mobile_bind_success), "13800138000", "player01"));
        LoginUserInfo user = LoginUserInfo.getInstance();
        // Binding renames the login itself: both mobile and account become the number.
        assertEquals(Arrays.asList("13800138000", "13800138000"), Arrays.asList(user.mobile, user.account));
        assertTrue(user.isMobileAccount);
        assertEquals(Arrays.asList("13800138000"), LoginHelper.loadAccounts());
        // The password follows the account to the number's key.
        assertEquals("secret1", pref("13800138000"));
        // The SMS request can arrive after the success dialog, so it is awaited separately.
        waitFor("sms request", () -> !server.requests("/account/sms").isEmpty());
        Map<String, String> sent = server.requests("/account/sms").get(0);
        assertEquals("BDSJ", sent.get("act"));
        assertEquals(userId, sent.get("userId"));
        assertTrue(sent.get("note").endsWith("|android|player01"));
    }

    @Test
    public void loginScreenLinksOpenAccountDialogsAndResetFillsTheForm() {
        server.addAccount("13800138000", "oldpass", "13800138000");
        server.setSenderNumber("13800138000");
        startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each pair holds a clickable view id and the title image its dialog must show.
        int[][] links = {{R.id.tv_edit_account, R.drawable.iv_modify_account},
                {R.id.btn_edit_password, R.drawable.iv_modify_password}, {R.id.tv_bind_mobile, R.drawable.iv_bind_mobile}};
        for (int[] link : links) {
            login.findViewById(link[0]).performClick();
            assertEquals(link[1], shadowOf(((ImageView) latestDialog().findViewById(R.id.iv_title)).getDrawable())
                    .getCreatedFromResId());
            // Dismissing first makes sure the next latestDialog call sees the dialog opened by the
            // next link.
            latestDialog().dismiss();
        }
        login.findViewById(R.id.tv_forget_password).performClick();
        // The forgot-password dialog takes the mobile number, limited to 11 characters.
        edit(R.drawable.iv_reset_password, R.string.mobile_edit_hint, R.string.password_forget_tips, 11,
                "13800138000");
        // The server generates the new password, so the test learns it only from the preference
        // once it is written.
        waitFor("new password", () -> !pref("13800138000").isEmpty());
        String password = pref("13800138000");
        assertEquals(password, server.account("13800138000").password);
        assertEquals(password, pref(AccountHelper.RECENT_PASSWORD));
        // Resetting also refills the login form with the number and the new password.
        waitFor("form", () -> password.equals(((TextView) login.findViewById(R.id.et_login_password)).getText()
                .toString()));
        assertEquals("13800138000", ((TextView) login.findViewById(R.id.et_login_account)).getText().toString());
        waitFor("sms request", () -> !server.requests("/account/sms").isEmpty());
        Map<String, String> sent = server.requests("/account/sms").get(0);
        assertEquals("ZHMM", sent.get("act"));
        // For ZHMM the note ends with the new password and then the number.
        assertTrue(sent.get("note").endsWith("|" + password + "|13800138000"));
    }

    @Test
    public void accountListKeepsRecentFirstAndBindMovesPasswords() {
        startApp();
        LoginHelper.saveAccounts("alpha1", "pw1");
        LoginHelper.saveAccounts("beta22", "pw2");
        LoginHelper.saveAccounts("alpha1", "pw1b");
        // Trace: alpha1 gives [alpha1]; beta22 gives [beta22, alpha1]; alpha1 again moves to the
        // front without a duplicate and its password becomes pw1b.
        assertEquals(Arrays.asList("alpha1", "beta22"), LoginHelper.loadAccounts());
        assertEquals("pw1b", pref("alpha1"));

        // a number not kept yet takes the bound account's place and password
        AccountHelper.savePhoneNum("alpha1", "13800000001");
        assertEquals(Arrays.asList("13800000001", "beta22"), LoginHelper.loadAccounts());
        // The number takes alpha1's place in the list and its password pw1b. The alpha1 key is
        // cleared, and BIND_ACCOUNT records alpha1 so it can be restored later.
        assertEquals(Arrays.asList("pw1b", "", "13800000001", "pw1b", "alpha1"),
                Arrays.asList(pref("13800000001"), pref("alpha1"), pref(AccountHelper.RECENT_ACCOUNT),
                        pref(AccountHelper.RECENT_PASSWORD), pref(AccountHelper.BIND_ACCOUNT)));

        // a number already kept: the account bound before comes back with its password
        AccountHelper.savePhoneNum("beta22", "13800000001");
        assertEquals(Arrays.asList("alpha1", "13800000001"), LoginHelper.loadAccounts());
        // Trace: alpha1 returns with pw1b, the number now holds beta22's pw2, and the beta22 key
        // is cleared.
        assertEquals(Arrays.asList("pw1b", "pw2", ""),
                Arrays.asList(pref("alpha1"), pref("13800000001"), pref("beta22")));
    }

    @Test
    public void signJoinsValuesInOrderAsLowerHexMd5() {
        NetworkParameters params = new NetworkParameters();
        // A null value adds nothing to the signature, and the int 7 is appended as "7".
        params.add("userId", (String) null);
        params.add("act", "upPwd");
        params.add("val", 7);
        assertEquals("upPwd7", params.buildSign());
        // A key passed to buildSign is appended after the joined values.
        assertEquals("upPwd7key", params.buildSign("key"));
        // The expected digest starts with zeros, so md5 must keep leading zeros and always give 32
        // lowercase hex digits.
        assertEquals("0000000018e6137ac2caab16074784a6", BaseHelper.md5("jk8ssl"));
        // Non-ASCII input is also covered.
        assertEquals("2c591eb467dca0927d97b98ce6004f19", BaseHelper.md5("帐号"));
    }
}
