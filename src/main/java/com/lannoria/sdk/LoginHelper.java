/*
 * Keeps the local account list in one preference as a comma-joined string, most recent first, with
 * each password in a preference keyed by its account, and sends login requests. loadAccounts
 * caches the parsed list together with the string it came from, and re-parses only when the stored
 * string differs. saveAccounts and deleteAccounts write through that same cached list.
 * requestLogin sends its parameters through AsyncZenRunner; on success it fills LoginUserInfo and
 * records the account before calling the caller's listener.
 */
package com.lannoria.sdk;

import android.text.TextUtils;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.util.PreferencesUtils;
import com.lannoria.util.RequestUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地帐号记录与登录请求
 */
public class LoginHelper {
    // 本地帐号列表, 以','连接, 最近登录的在前
    private static final String ACCOUNTS = "login_accounts";

    /**
     * This error code goes to RequestUtils.handleResponse and is also used for a success reply
     * without user data.
     */
    private static final int LOGIN_ERROR = 305;

    // 交出的列表与 saveAccounts 改动的是同一份: AccountHelper.savePhoneNum 先取列表, 其间 saveAccounts,
    // 再以该列表 deleteAccounts. 存储的串变了(如另一份偏好)就重新读取
    private static List<String> sAccounts;

    /**
     * The joined string the cached list matches; comparing it with the stored string decides
     * whether the cache is current.
     */
    private static String sSaved;

    public static List<String> loadAccounts() {
        String saved = PreferencesUtils.getInstance().getString(ACCOUNTS, "");
        // The cached list object itself is returned, so a caller that modifies it changes the
        // cache too.
        if (sAccounts != null && saved.equals(sSaved)) {
            return sAccounts;
        }
        List<String> accounts = new ArrayList<String>();
        // Empty pieces are dropped, so "" gives an empty list and "a,,b" gives [a, b].
        for (String account : saved.split(",")) {
            if (!TextUtils.isEmpty(account)) {
                accounts.add(account);
            }
        }
        sAccounts = accounts;
        sSaved = saved;
        return accounts;
    }

    /**
     * 记录帐号(放在最前, 不重复), 密码存在以帐号为键的偏好中
     */
    public static void saveAccounts(String account, String password) {
        List<String> accounts = loadAccounts();
        // Removing and then inserting at 0 moves an existing account to the front instead of
        // duplicating it; [b, a] with a gives [a, b].
        accounts.remove(account);
        accounts.add(0, account);
        // deleteAccounts does the writing: it stores the reordered list and refreshes the cache.
        deleteAccounts(accounts);
        PreferencesUtils.getInstance().saveString(account, password);
    }

    /**
     * 本地帐号列表改为 accounts
     */
    public static void deleteAccounts(List<String> accounts) {
        // The passed list and its joined string are cached, so the next loadAccounts finds a
        // matching string and returns this list without re-parsing.
        sAccounts = accounts;
        sSaved = TextUtils.join(",", accounts);
        PreferencesUtils.getInstance().saveString(ACCOUNTS, sSaved);
    }

    /**
     * 最近登录的帐号(AccountHelper.saveRecentLogin)写入 LoginUserInfo
     */
    public static void copyUserInfo() {
        // Only a non-empty account is copied; otherwise LoginUserInfo.account is left unchanged.
        String account = PreferencesUtils.getInstance().getString(AccountHelper.RECENT_ACCOUNT, "");
        if (!TextUtils.isEmpty(account)) {
            LoginUserInfo.getInstance().account = account;
        }
    }

    /**
     * 登录请求. account 为 null 时为第三方登录(type=third).
     * 成功时在UI线程填写 LoginUserInfo, 记录帐号, 以 data 的JSON字符串回调 onComplete;
     * 失败时提示服务器的信息并回调 onError.
     */
    public static void requestLogin(final String account, final String password,
                                    final RequestListener listener) {
        NetworkParameters params = new NetworkParameters();
        // A third-party login sends type=third and no account or password fields.
        if (account == null) {
            params.add("type", "third");
        } else {
            params.add("account", account);
            params.add("password", password);
        }
        // The AppConfig gameId, channel and imei values go with both kinds of login.
        params.add("gameId", AppConfig.gameId);
        params.add("channel", AppConfig.channel);
        params.add("imei", AppConfig.imei);

        // With GET, AsyncZenRunner sends every parameter in the query string.
        AsyncZenRunner.request(NetworkConfig.LOGIN_SERVER, params, "GET", new RequestListener() {
            @Override
            public void onError(ZenException e) {
                RequestUtils.handleException(e);
                if (listener != null) {
                    listener.onError(e);
                }
            }

            @Override
            public void onComplete(String response) {
                JSONObject json = BaseHelper.string2JSON(response);
                // data is null when the response is not JSON or has no "data" object.
                final JSONObject data = json == null ? null : json.optJSONObject("data");
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        LoginUserInfo userInfo = LoginUserInfo.getInstance();
                        userInfo.userId = data.optString("userId");
                        // The server's account takes precedence; the account that was sent is the
                        // fallback when the reply has none.
                        userInfo.account = data.optString("account", account);
                        userInfo.nickName = data.optString("nickName");
                        userInfo.mobile = data.optString("mobile");
                        userInfo.isMobileAccount = data.optBoolean("isMobileAccount");
                        // Only password logins are recorded locally, because a third-party login
                        // has no account to save.
                        if (account != null) {
                            saveAccounts(account, password);
                            AccountHelper.saveRecentLogin(account, password, false);
                        }
                        if (listener != null) {
                            listener.onComplete(data.toString());
                        }
                    }
                };
                ZenException e;
                // This is checked before handleResponse because the runnable dereferences data; a
                // ret of 1 without data is reported as LOGIN_ERROR instead.
                if (json != null && json.optInt("ret") == 1 && data == null) {
                    // 成功却没有用户数据
                    e = new ZenException(LOGIN_ERROR, "");
                } else {
                    // handleResponse returns the error to report, or null; onError is called only
                    // for a non-null result.
                    e = RequestUtils.handleResponse(response, runnable, LOGIN_ERROR);
                }
                if (e != null && listener != null) {
                    listener.onError(e);
                }
            }
        });
    }
}
