/*
 * Builds the account dialogs for renaming, changing the password, binding a mobile number and
 * resetting a password, turns their input into server requests, and copies the results into local
 * storage. updateUserInfo(Context,int) shows an edit dialog whose OK button calls the private
 * overload. That overload validates the value with checkAccount, sends a signed GET built by
 * getParams, and on success rewrites the stored account, password and recent-login entries.
 * bindMobile and resetPassword both end in sendAccountSMS, which sends an HTTP request and also
 * starts a ClientThread that writes the same message to a socket gateway. ClientThread applies
 * each reply line to the LoginUserInfo and PreferencesUtils singletons, where passwords are stored
 * under keys named after accounts.
 */
package com.lannoria.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.game.LannoRiaDialog;
import com.lannoria.util.LayoutUtils;
import com.lannoria.util.PreferencesUtils;
import com.lannoria.util.RequestUtils;
import com.lannoria.util.ResUtils;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;

public class AccountHelper {
    public static final String TAG = "AccountHelper";
    
    // 修改帐号
    public static final int MODIFY_ACCOUNT = 1;

    // 密码
    public static final int MODIFY_PASSWORD = 2;

    // 绑定手机
    public static final int BIND_MOBILE = 3;
    
    // 找回密码
    public static final int RESET_PASSWORD = 4;

    // [密码]记录最近登录用户数据
    public static final String RECENT_ACCOUNT = "recent_account";

    /**
     * Preference key for the password that saveRecentLogin stores next to the recent account.
     */
    public static final String RECENT_PASSWORD = "recent_password";

    /**
     * Preference key for the guest flag; saveRecentLogin writes it together with the two
     * recent-login keys above.
     */
    public static final String IS_GUEST = "is_guest";

    // 短信绑定
    public static final String BIND_ACCOUNT = "bind_account";

    // 连接的服务器端地址(ip/port)
    private static final String SERVER_IP = "203.0.113.10";

    /**
     * Port of the socket gateway that ClientThread connects to; the host is AppConfig.smsGateway
     * unless that is empty, in which case SERVER_IP is used.
     */
    private static final int SERVERPORT = 8000;

    // /////////////////////// 基本 //////////////////////////////////////

    /**
     * 修改帐号或密码
     */
    public static void updateUserInfo(final Context context, final int method) {
        // title stays null for MODIFY_PASSWORD, so the password dialog gets no message line (see
        // the isEmpty check below).
        String title = null;
        String hintMessage = null;
        String tipsMessage = null;
        int titleId = 0;
        int maxLength = 0;
        
        // Only the two modify methods are handled; any other method value returns without showing
        // a dialog.
        switch (method) {
            case MODIFY_ACCOUNT:
                titleId = AppConfig.international ? R.drawable.iv_modify_account_en 
                        : R.drawable.iv_modify_account;
                title = ResUtils.getString(R.string.account_edit_tips);
                hintMessage = ResUtils.getString(R.string.account_edit_hint);
                tipsMessage = ResUtils.getString(R.string.account_tip);
                // The LengthFilter caps account input at 20 characters, and checkAccount later
                // requires at least 6.
                maxLength = 20;
                break;
            case MODIFY_PASSWORD:
                titleId = AppConfig.international ? R.drawable.iv_modify_password_en
                        : R.drawable.iv_modify_password;
                hintMessage = ResUtils.getString(R.string.password_edit_hint);
                tipsMessage = ResUtils.getString(R.string.password_tip);
                // Passwords are capped at 12 characters but still go through checkAccount, so the
                // same 6-character minimum and letters/digits/@ rule apply to them.
                maxLength = 12;
                break;
            default:
                return;
        }
        
        // The shared edit layout supplies the input field and a tips line below it; resetPassword
        // reuses the same layout.
        View editView = LayoutUtils.getView(R.layout.edit_365you);
        final EditText accountView = (EditText) editView.findViewById(R.id.et_365you);
        accountView.setHint(hintMessage);
        InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
        accountView.setFilters(filters);
        
        TextView tipsView = (TextView)editView.findViewById(R.id.et_365you_tips);
        tipsView.setText(tipsMessage);

        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitleImage(titleId);
        if (!TextUtils.isEmpty(title)) {
            builder.setMessage(title);
        }
        builder.setView(editView);
        builder.setPositiveButton(ResUtils.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is pressed, not when the dialog is built, so it
                        // holds what the user typed.
                        final String modifyInfo = accountView.getText().toString();
                        updateUserInfo(context, method, modifyInfo);
                    }
                });

        builder.create().show();
    }
    
    /**
     * 绑定手机
     */
    public static void bindMobile(final Context context) {
        final int titleId = R.drawable.iv_bind_mobile;

        String message = ResUtils.getString(R.string.mobile_bind_tips);
        // The bind tips string has a format slot, which is filled with the current nickname.
        message = String.format(message, LoginUserInfo.getInstance().nickName);

        final String tips = ResUtils.getString(R.string.mobile_bind_send_tips);

        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitleImage(titleId);
        builder.setMessage(message);
        builder.setMessageHint(tips);
        builder.setPositiveButton(ResUtils.getString(R.string.bind), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toast is shown before the request starts, so it appears whatever the outcome
                // of the send.
                BaseHelper.showToast(R.string.mobile_bind_send_already, Toast.LENGTH_LONG);
                // No phone number is passed for binding; sendAccountSMS uses the logged-in account
                // as the message instead.
                sendAccountSMS(context, BIND_MOBILE, null);
            }
        });

        builder.create().show();
    }

    /**
     * 找回密码
     */
    public static void resetPassword(final Context context) {
        int titleId = AppConfig.international ? R.drawable.iv_reset_password_en 
                : R.drawable.iv_reset_password;

        String tips = ResUtils.getString(R.string.password_forget_tips);

        String hintMessage = ResUtils.getString(R.string.mobile_edit_hint);
        // Input is limited to 11 characters, and DigitsKeyListener(false, true) allows only digits
        // and a decimal point, with no sign.
        int maxLength = 11;

        View editView = LayoutUtils.getView(R.layout.edit_365you);
        final EditText accountView = (EditText) editView.findViewById(R.id.et_365you);
        accountView.setHint(hintMessage);
        InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
        accountView.setFilters(filters);
        accountView.setKeyListener(new DigitsKeyListener(false, true));
        // 设置手机(帐号)
        if(LoginUserInfo.getInstance().isMobileAccount){
            // Pre-fills the stored number when the current account is a mobile account.
            accountView.setText(LoginUserInfo.getInstance().mobile);
        }
        
        TextView tipsView = (TextView) editView.findViewById(R.id.et_365you_tips);
        tipsView.setText(tips);

        LannoRiaDialog.Builder builder = new LannoRiaDialog.Builder(context);
        builder.setTitleImage(titleId);
        builder.setView(editView);
        builder.setPositiveButton(ResUtils.getString(R.string.reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 绑定手机号
                String bindPhoneNum = accountView.getText().toString();
                // The typed number is used twice: as the tail of the message and as the account
                // under which the reply is stored.
                sendAccountSMS(context, RESET_PASSWORD, bindPhoneNum);
            }
        });

        builder.create().show();
    }

    /**
     * Shows the loading dialog before sending; onError, onComplete and onCancelled each hide it
     * again, but onStart does not.
     */
    private static void updateUserInfo(final Context context, final int method, final String modifyInfo) {
        if (!checkAccount(modifyInfo)) {
            return;
        }
        
        final RequestListener listener = new RequestListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int errorCode, char[] errorMessage) {
                DialogHelper.hideLoading();
                BaseHelper.handlerError(context, errorCode);
            }
            
            @Override
            public void onComplete(int errorCode, char[] data) {
                DialogHelper.hideLoading();
                // The body arrives as chars and is parsed as JSON; its boolean success field
                // decides between the server's error text and a success message.
                String result = new String(data);
                BaseHelper.log(TAG, "r=" + result);
                
                JSONObject json = BaseHelper.string2JSON(result);
                boolean success = json.optBoolean("success");
                
                // errorDesc starts as the server's error message and is replaced only on success,
                // so the final dialog shows one or the other.
                String errorDesc = BaseHelper.getErrorMessage(json, context);
                if(success){
                    errorDesc = ResUtils.getString(R.string.zg_modify_success);
                    if(method == MODIFY_PASSWORD){
                        // 展示并记录新密码
                        errorDesc = ResUtils.getString(R.string.zg_modify_success_exp) + "\n新密码: " + modifyInfo;
                        // The new password goes into both stores: the recent-login keys and the
                        // preference entry keyed by the account name.
                        saveRecentLogin(LoginUserInfo.getInstance().account, modifyInfo, false);
                        PreferencesUtils.getInstance().saveString(LoginUserInfo.getInstance().account, modifyInfo);
                    } else {
                        // 帐号改名: 本地帐号、密码与最近登录改用新帐号
                        String oldAccount = LoginUserInfo.getInstance().account;
                        // The old password is read before its key is removed below; reading it
                        // afterwards would return the empty default.
                        String password = PreferencesUtils.getInstance().getString(oldAccount, "");
                        List<String> accounts = LoginHelper.loadAccounts();
                        // The old name is taken out of the loaded list before the list is passed
                        // to LoginHelper.deleteAccounts, and the new name is then saved with the
                        // carried-over password.
                        accounts.remove(oldAccount);
                        LoginHelper.deleteAccounts(accounts);
                        PreferencesUtils.getInstance().remove(oldAccount);
                        LoginHelper.saveAccounts(modifyInfo, password);
                        saveRecentLogin(modifyInfo, password, false);
                        // LoginUserInfo switches to the new name only after the stored data has
                        // moved to it.
                        LoginUserInfo.getInstance().account = modifyInfo;
                    }
                }
                
                DialogHelper.showDialog(errorDesc);
            }
            
            @Override
            public void onCancelled() {
                DialogHelper.hideLoading();
            }
        };
        
        // 展示Loading
        DialogHelper.showLoading(context);
        
        // 参数封装
        NetworkParameters params = getParams(method, modifyInfo);
        
        AsyncZenRunner.request(NetworkConfig.ACCOUNT_WEB_SERVER, params, "GET", listener);
    }

    /**
     * Parameters are added in a fixed order (userId, act, val) before buildSign is called, and
     * sign is added last, so it is not part of its own hash. Any method other than MODIFY_ACCOUNT
     * maps to upPwd.
     */
    private static NetworkParameters getParams(int method, String modifyInfo) {
        NetworkParameters params = new NetworkParameters();
        String userId = LoginUserInfo.getInstance().userId;
        params.add("userId", userId);
        
        String act = method == MODIFY_ACCOUNT ? "upName" : "upPwd";
        params.add("act", act);
        params.add("val", modifyInfo);
        
        String sign = BaseHelper.md5(params.buildSign());
        params.add("sign", sign);
        return params;
    }

    /**
     * 账号检测
     */
    public static boolean checkAccount(String account ) {
        // Returns true only when the value has at least 6 characters, every char encodes to a
        // single byte and the whole string is letters, digits or @. A failing value also shows the
        // account_invalid toast. For example, abc@12 passes, ab_123 fails the pattern and abc
        // fails the length.
        boolean err = false;

        boolean emptyError = TextUtils.isEmpty(account) || account.length() < 6;

        boolean charError = false;
        // The byte count exceeds the char count for any multibyte character under the default
        // charset, so accented letters are rejected here too, not only Chinese.
        if (account.getBytes().length > account.length()) {
            // 中文(占两个字节)
            charError = true;
        }

        // The * quantifier also matches an empty string, so emptiness is caught only by the length
        // check above.
        int specialError = account.matches("^[0-9a-zA-Z@]*") ? 0 : 1;
        if (emptyError || charError || specialError != 0) {
            err = true;
            // 帐号不符合规则
            BaseHelper.showToast(R.string.account_invalid);
        }
        return !err;
    }

    /**
     * 发送绑定手机或找回密码的短信请求
     */
    public static void sendAccountSMS(final Context context, int method, final String bindPhoneNum) {
        // For BIND_MOBILE the message is the current account, and replies are tracked under that
        // account. For RESET_PASSWORD the message is a new 6-character password joined to the
        // phone number with '|', and the phone number becomes the tracked account. For example, a
        // reset with 12345678901 sends something like a1b2c3|12345678901.
        LoginUserInfo loginInfo = LoginUserInfo.getInstance();
        String password = buildPassword();
        String msg = method == BIND_MOBILE ? loginInfo.account : password + "|" + bindPhoneNum;
        final String account = method == BIND_MOBILE ? loginInfo.account : bindPhoneNum;

        // The same msg travels two ways: inside the note parameter of the HTTP request, and as a
        // raw line sent over the socket by ClientThread.
        NetworkParameters params = getMobileParams(method, msg);
        RequestListener listener = new RequestListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(int errorCode, char[] errorMessage) {
                // Only errors reach the user here. A completed HTTP response is just logged, and
                // state changes come from the socket replies that ClientThread handles.
                BaseHelper.handlerError(context, errorCode);
            }

            @Override
            public void onComplete(int errorCode, char[] data) {
                BaseHelper.log(TAG, account + ": " + new String(data));
            }

            @Override
            public void onCancelled() {
            }
        };
        
        // ClientThread is an inner class, so a throwaway AccountHelper instance is created to
        // construct it. The thread and the HTTP request run independently, with no order between
        // them.
        new Thread(new AccountHelper().new ClientThread(context, method, msg, account)).start();
        AsyncZenRunner.request(NetworkConfig.ACCOUNT_SMS_SERVER, params, "GET", listener);
    }
    
    /**
     * Takes the first 6 characters of a random UUID string, which gives 6 lowercase hex digits
     * because the first hyphen is at index 8.
     */
    private static String buildPassword(){
        return UUID.randomUUID().toString().substring(0, 6);
    }

    /**
     * The note parameter joins game id, channel, IMEI, the literal android and msg with '|', for
     * example gameId|channel|imei|android|pwd|phone for a reset. Unlike getParams, no sign is
     * added.
     */
    private static NetworkParameters getMobileParams(int method, String msg) {
        String userId = LoginUserInfo.getInstance().userId;
        // 短信参数
        String act = method == BIND_MOBILE ? "BDSJ" : "ZHMM";

        NetworkParameters params = new NetworkParameters();
        params.add("act", act);
        params.add("userId", userId);

        StringBuffer phone = new StringBuffer();
        phone.append(AppConfig.gameId).append('|');
        phone.append(AppConfig.channel).append('|');
        phone.append(AppConfig.imei).append('|');
        phone.append("android").append('|');
        phone.append(msg);

        params.add("note", phone.toString());
        return params;
    }

    /**
     * 收集本地手机帐号
     */
    public static void savePhoneNum(String bindAccount, String phoneNum) {
        // Moves the stored login from bindAccount to phoneNum. The old account's password is
        // carried over to the phone number, the recent login points at the phone number,
        // bindAccount is recorded under BIND_ACCOUNT, and the old account's list entry and
        // password key are removed. Any exception is printed and not rethrown.
        try {
            PreferencesUtils p = PreferencesUtils.getInstance();
            // 绑定前帐号的密码
            String bindPassword = p.getString(bindAccount, "");

            // ==================== #bind# ====================
            // 帐号collection
            List<String> accounts = LoginHelper.loadAccounts();
            // 是否已保存至本地
            int addIdx = accounts.indexOf(phoneNum);
            // When the phone number is already in the local list, the account bound to it earlier
            // is saved again with the password currently stored under the phone number. Only after
            // that is the key overwritten with the new password.
            if (addIdx < 0) {
                // 以手机号保存帐号
                LoginHelper.saveAccounts(phoneNum, bindPassword);
            } else {
                // BIND_ACCOUNT is read here before it is overwritten further down, so this yields
                // the account from the previous bind.
                String sourceAccount = p.getString(BIND_ACCOUNT, "");
                String sourcePassword = p.getString(phoneNum, "");
                if (!TextUtils.isEmpty(sourceAccount) && !TextUtils.isEmpty(sourcePassword)){
                    LoginHelper.saveAccounts(sourceAccount, sourcePassword);
                }

                p.saveString(phoneNum, bindPassword);
            }
            saveRecentLogin(phoneNum, bindPassword, false);

            // ==================== #bind# ====================
            // 记录登录前用户名(帐号)
            p.saveString(BIND_ACCOUNT, bindAccount);

            // 移除绑定前的帐号
            accounts.remove(bindAccount);
            LoginHelper.deleteAccounts(accounts);
            // The old account's password key is removed only after its value has been copied to
            // the phone number.
            p.remove(bindAccount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录最近登录用户数据
     */
    public static void saveRecentLogin(String recentAccount, String recentPassword, Boolean isGuest) {
        // Keeps a single recent-login slot; each call overwrites the account, password and guest
        // flag together.
        PreferencesUtils p = PreferencesUtils.getInstance();
        // 保存用户偏好
        p.saveString(AccountHelper.RECENT_ACCOUNT, recentAccount);
        p.saveString(AccountHelper.RECENT_PASSWORD, recentPassword);
        p.saveBoolean(AccountHelper.IS_GUEST, isGuest);
    }

    // /////////////////////// 收发短信 //////////////////////////////

    class ClientThread implements Runnable {
        /**
         * When a reply arrives, this is checked for LoginActivity to decide whether that
         * activity's handler is notified as well.
         */
        Context context;

        String topActName;

        int method;

        /**
         * The exact line written to the gateway, which is the msg built by sendAccountSMS.
         */
        String sms;

        /**
         * The key under which reply data is stored: the old account when binding, the phone number
         * when resetting.
         */
        String account;

        public ClientThread(Context context, int method, String sms, String account) {
            this.context = context;
            this.method = method;
            this.sms = sms;
            this.account = account;
        }

        @Override
        public void run() {
            // Connects to the gateway, writes the message once, then reads reply lines until the
            // server closes the stream. Each line is parsed as JSON, and its data field is handed,
            // together with a callback, to RequestUtils.handleResponse. Network failures are
            // printed.
            Socket socket = null;
            try {
                // An empty AppConfig.smsGateway falls back to SERVER_IP; the port is always
                // SERVERPORT.
                InetAddress serverAddr = InetAddress.getByName(TextUtils.isEmpty(AppConfig.smsGateway) ? SERVER_IP : AppConfig.smsGateway);
                socket = new Socket(serverAddr, SERVERPORT);
                // The PrintWriter flushes on println, so the message is sent before the read loop
                // begins blocking.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())),
                        true);
                if (socket.isConnected() && !socket.isOutputShutdown()) {
                    out.println(sms);
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (true) {
                    final String receive = in.readLine();

                    // readLine returns null only when the server closes its side; apart from an
                    // exception, this is the loop's only exit.
                    if (null == receive) {
                        break;
                    }

                    BaseHelper.log(TAG, "接收短信网关信息: " + receive);
                    // The response type depends only on method; every method other than
                    // BIND_MOBILE, including RESET_PASSWORD, uses the second value.
                    final int responseType = method == BIND_MOBILE ? 107 : 108;
                    // The callback uses this data as the new mobile number and account when
                    // binding, and as the new password when resetting.
                    final String data = BaseHelper.string2JSON(receive).optString("data");
                    Runnable callback = new Runnable() {
                        @Override
                        public void run() {
                            // update (注册时，绑定手机号,新增旧帐号数据)
                            if (context instanceof LoginActivity) {
                                // LoginHandler is an inner class, so a new handler is built from
                                // the activity for every reply. It receives method as what and
                                // {account, data} as obj.
                                LoginActivity.LoginHandler loginHandler = ((LoginActivity) context).new LoginHandler();
                                String[]  obj = {account, data};
                                loginHandler.sendMessage(loginHandler.obtainMessage(method, obj));
                            }

                            if (method == BIND_MOBILE) {
                                // Binding switches the logged-in identity to the phone number
                                // before savePhoneNum moves the stored credentials from the old
                                // account to it.
                                LoginUserInfo.getInstance().mobile = data;
                                LoginUserInfo.getInstance().account = data;
                                LoginUserInfo.getInstance().isMobileAccount = true;
                                savePhoneNum(account, data);
                                
                                String message = ResUtils.getString(R.string.mobile_bind_success);
                                // The success text is formatted with the new number first and the
                                // old account second.
                                DialogHelper.showDialog(String.format(message,
                                        data, account));
                            } else if(method == RESET_PASSWORD){
                                // For a reset, the returned data is stored as the password of the
                                // phone-number account and also as the recent login.
                                PreferencesUtils.getInstance().saveString(account, data);
                                saveRecentLogin(account, data, false);
                            }
                        }
                    };
                    RequestUtils.handleResponse(receive, callback, responseType);
                }

                // On a normal exit the streams and socket are closed here; finally closes the
                // socket again, which also covers the exception paths.
                out.close();
                in.close();
                socket.close();

            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
