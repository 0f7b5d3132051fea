/*
 * Login screen that prefills the most recent account and its stored password, and wires the login
 * button and four account links. login checks the account, shows the spinner and calls
 * LoginHelper.requestLogin. On success it passes the data to the static listener ThirdPartySdk set
 * before starting this screen, then finishes. LoginHandler runs on the main looper and writes
 * SMS-gateway results from AccountHelper into the account and password fields.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.util.PreferencesUtils;

import java.util.List;

/**
 * 登录界面: 帐号, 密码, 登录按钮, 及修改帐号、修改密码、绑定手机、忘记密码的链接
 */
public class LoginActivity extends Activity {
    private EditText etAccount;

    private EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etAccount = (EditText) findViewById(R.id.et_login_account);
        etPassword = (EditText) findViewById(R.id.et_login_password);

        // 填入最近登录的帐号
        List<String> accounts = LoginHelper.loadAccounts();
        if (!accounts.isEmpty()) {
            // Index 0 is the most recent because saveAccounts inserts at the front; the password
            // comes from the preference keyed by that account name, or "" if none.
            String account = accounts.get(0);
            etAccount.setText(account);
            etPassword.setText(PreferencesUtils.getInstance().getString(account, ""));
        }

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // 帐号链接: 以登录界面为 context 打开 AccountHelper 的对话框, 短信网关的结果经 LoginHandler 填入表单
        View.OnClickListener accountLinks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_edit_account:
                        AccountHelper.updateUserInfo(LoginActivity.this, AccountHelper.MODIFY_ACCOUNT);
                        break;
                    case R.id.btn_edit_password:
                        AccountHelper.updateUserInfo(LoginActivity.this, AccountHelper.MODIFY_PASSWORD);
                        break;
                    case R.id.tv_bind_mobile:
                        AccountHelper.bindMobile(LoginActivity.this);
                        break;
                    case R.id.tv_forget_password:
                        AccountHelper.resetPassword(LoginActivity.this);
                        break;
                }
            }
        };
        // One shared listener serves all four links and dispatches on the view id.
        for (int id : new int[] {R.id.tv_edit_account, R.id.btn_edit_password, R.id.tv_bind_mobile,
                R.id.tv_forget_password}) {
            findViewById(id).setOnClickListener(accountLinks);
        }
    }

    private void login() {
        // Only the account is trimmed and checked; the password is sent as typed, and an empty
        // password is not rejected here.
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(account)) {
            BaseHelper.showToast(R.string.account_invalid);
            return;
        }

        // The spinner is hidden in both callbacks, so every reported outcome removes it.
        DialogHelper.showLoading(this);
        LoginHelper.requestLogin(account, password, new RequestListener() {
            @Override
            public void onComplete(String data) {
                DialogHelper.hideLoading();
                // Null-checked because nothing here guarantees ThirdPartySdk.startLoginActivity
                // set a listener first.
                if (ThirdPartySdk.loginListener != null) {
                    ThirdPartySdk.loginListener.onComplete(data);
                }
                // The screen closes only after a successful login.
                finish();
            }

            @Override
            public void onError(ZenException e) {
                // 错误信息已提示, 留在登录界面
                DialogHelper.hideLoading();
            }
        });
    }

    /**
     * 短信网关的结果(AccountHelper): 绑定手机后填入手机帐号, 找回密码后填入帐号和新密码
     */
    public class LoginHandler extends Handler {
        public LoginHandler() {
            // Bound to the main looper so handleMessage can update the EditTexts whichever thread
            // sends the message.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a String array: for BIND_MOBILE index 1 becomes the account, and for
            // RESET_PASSWORD index 0 is the account and index 1 the new password; other what
            // values are ignored.
            String[] obj = (String[]) msg.obj;
            switch (msg.what) {
                case AccountHelper.BIND_MOBILE:
                    etAccount.setText(obj[1]);
                    break;
                case AccountHelper.RESET_PASSWORD:
                    etAccount.setText(obj[0]);
                    etPassword.setText(obj[1]);
                    break;
            }
        }
    }
}
