package com.lannoria.thirdparty.pay;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoria.pay.PayOrderInfo;
import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.AccountHelper;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.R;
import com.lannoria.util.ResUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONObject;

public class SMSPurchaseHelper {
    private static final String SERVER_IP = "203.0.113.10";
    private static final int SERVERPORT = 8000;
    protected static final String TAG = "SMS";
    private static SMSPurchaseHelper sInstance;
    private static Dialog mProgress = null;

    public synchronized static SMSPurchaseHelper getInstance() {
        if (sInstance == null) {
            sInstance = new SMSPurchaseHelper();
        }

        return sInstance;
    }

    public void sendPay(JSONObject jsonObject) {
        final String dmobile = jsonObject.optString("dmobile");
        final String payCode = jsonObject.optString("payCode");
        int callCounts = jsonObject.optInt("codeNum");
        if (TextUtils.isEmpty(dmobile) || TextUtils.isEmpty(payCode) || callCounts < 1) {
            BaseHelper.showToast(R.string.pay_sms_null);
            return;
        }

        boolean first = true;
        while (callCounts-- > 0) {
            if (first) {
                /** 第一次启动短信 */
                sendSMS(dmobile, payCode);
                first = false;
            } else {
                /** 后续短信延迟 2000ms 发送 */
                LannoRiaPlatform.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendSMS(dmobile, payCode);
                    }
                }, 2000);
            }
        }
    }

    public void notifyPay(int payType, JSONObject jsonObject) {
        final NetworkParameters params = new NetworkParameters();
        params.add("gameid", AppConfig.gameId);
        params.add("userid", LoginUserInfo.getInstance().userId);
        params.add("paytype", payType);
        params.add("imei", AppConfig.imei);
        params.add("channel", AppConfig.channel);
        params.add("carrier", BaseHelper.getSimOperator());
        params.add("count", jsonObject.optInt("codeNum"));
        params.add("orderId", jsonObject.optInt("data"));
        AsyncZenRunner.request(NetworkConfig.SMS_NOTIFY_SERVER, params, "GET", null);
        
        try {
			DialogHelper.showDialog(ResUtils.getString(R.string.pay_send));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public void sendSMS(String destinationAddress, String msg) {
        SmsManager sm = SmsManager.getDefault();
        if (destinationAddress == null || msg == null) { return; }
        ArrayList<String> listMsg = sm.divideMessage(msg);
        for (String part : listMsg) {
            sm.sendTextMessage(destinationAddress, null, part, null, null);
        }
    }

    public void startProgress(final PayOrderInfo payInfo) {
    	
        if (mProgress == null) {
            LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mProgress = new Dialog(LannoRiaPlatform.getInstance().getContext(), R.style.SMSDialogStyle) {

                        Handler handler = new Handler();

                        @Override
                        protected void onCreate(Bundle savedInstanceState) {
                            super.onCreate(savedInstanceState);
                            setContentView(R.layout.sms_sms_progress);
                            LinearLayout ll = (LinearLayout)findViewById(R.id.ys_layout_root);
                            ll.getLayoutParams().height = ((LannoRiaPlatform.getInstance().getContext().getResources().getDisplayMetrics().heightPixels) << 1) / 3;
                            ll.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            final TextView tv = ((TextView)findViewById(R.id.ys_tv_timer));
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int t = Integer.parseInt(tv.getText().toString().replace("s", ""));
                                    if (t > 0) {
                                        t--;
                                        handler.postDelayed(this, 999);
                                        tv.setText(new StringBuilder().append(t).append("s").toString());
                                    } else {
                                    	
                                    	endProgress();
                                    	PurchaseHelper.getInstance().payCarrierSdk(payInfo, null);
                                    }
                                }
                            }, 999);
                        }

                        @Override
                        public boolean onKeyDown(int keyCode, KeyEvent event) {
                            return true;
                        }

                        public void dismiss() {
                            handler.removeCallbacksAndMessages(null);
                            super.dismiss();
                        }
                    };
                    mProgress.setCanceledOnTouchOutside(false);
                    mProgress.setCancelable(false);
                    mProgress.show();
                }
            });
        }
    }

    public void endProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    class ClientThread implements Runnable {
        String output;
        Runnable runnable;
        PayOrderInfo payInfo;

        public ClientThread(String output, Runnable runnable, PayOrderInfo payInfo) {
            this.output = output;
            this.runnable = runnable;
            this.payInfo=payInfo;
        }

        @Override
        public void run() {
            String account = LoginUserInfo.getInstance().account;
            Socket socket = null;
            try {
                InetAddress serverAddr = InetAddress.getByName(TextUtils.isEmpty(AppConfig.smsGateway) ? SERVER_IP : AppConfig.smsGateway);
                 socket = new Socket(serverAddr, SERVERPORT);
                 PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                 if (socket.isConnected()) {
                     if (!socket.isOutputShutdown()) {
                         out.println(output);
                     }
                 }
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                 String receive;
                 while ((receive = in.readLine()) != null) {
                     JSONObject jsonObject = BaseHelper.string2JSON(receive);
                     if(jsonObject != null && jsonObject.optInt("ret") == 1) {
                         runnable.run();
                         String phoneNum = jsonObject.optString("data");
                         AccountHelper.savePhoneNum(account, phoneNum);
                         Log.e(TAG, phoneNum);
                     } else if(jsonObject != null) {
                         String errorMsg = jsonObject.optString("data");
                         BaseHelper.log(TAG, errorMsg);
                         endProgress();//失败切换第2通道
                         PurchaseHelper.getInstance().payCarrierSdk(payInfo, null);
                         Log.e(TAG, errorMsg);
                     }
                 }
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
