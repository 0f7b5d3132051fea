/*
 * Static helpers for toasts, logging, JSON, XML and stream parsing, MD5, server error text,
 * network and device queries, and version comparison. Most methods that need a context read
 * AppConfig.mContext. They return null, an empty string or false, or show nothing, until
 * AppConfig.setAppInfo has stored it. Toasts go through runOnUiThread, which posts to the main
 * looper, so any thread may call them and the toast appears later.
 */
package com.lannoria.platform;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.lannoria.sdk.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * 通用工具. 需要上下文的方法使用 AppConfig.mContext; 提示与 runOnUiThread 都投递到主线程, 可在任意线程调用.
 */
public class BaseHelper {

    private static final String TAG = "BaseHelper";

    /** 没有可用的 MAC 时系统返回的占位地址 */
    private static final String FAKE_MAC = "02:00:00:00:00:00";

    // /////////////////////// 提示与日志 //////////////////////////////

    public static void showToast(int resId) {
        // Uses the short duration.
        showToast(resId, Toast.LENGTH_SHORT);
    }

    /**
     * @param duration Toast.LENGTH_SHORT(0) 或 Toast.LENGTH_LONG(1)
     */
    public static void showToast(final int resId, final int duration) {
        // mContext is checked inside the runnable, so its value when the toast runs is what
        // counts, not its value at call time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.mContext != null) {
                    Toast.makeText(AppConfig.mContext, resId, duration).show();
                }
            }
        });
    }

    public static void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.mContext != null) {
                    Toast.makeText(AppConfig.mContext, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public static void log(String tag, String msg) {
        // String.valueOf makes a null msg log as the text "null".
        Log.i(tag, String.valueOf(msg));
    }

    /** 投递到主线程执行 */
    public static void runOnUiThread(Runnable runnable) {
        // A new main-looper Handler on each call. Posting never runs the task inline, even when
        // called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // /////////////////////// 数据处理 //////////////////////////////

    /** 解析 JSON 对象, 不能解析时为 null */
    public static JSONObject string2JSON(String str) {
        // Null, empty and malformed input all give null, as does valid JSON that isn't an object,
        // such as "[1]". Callers can't tell these cases apart.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
    }

    /** 32 位小写十六进制 MD5(UTF-8) */
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // A null argument is hashed the same as an empty string.
            byte[] bytes = digest.digest((str == null ? "" : str).getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 0xff keeps negative bytes from sign-extending, so -1 prints as
                // "ff". The 16 digest bytes give exactly 32 characters.
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 全角字符转半角 */
    public static String toDBC(String input) {
        if (input == null) {
            return null;
        }
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The ideographic space U+3000 becomes an ASCII space.
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                // The full-width range FF01–FF5E shifts down by 0xFEE0 onto ASCII 21–7E. For
                // example 'Ａ' (U+FF21) becomes 'A' (U+0041). Other characters are left as they
                // are.
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }

    /** 第一个 &lt;tag&gt; 元素的文本, 没有或不能解析时为 null */
    public static String parserXmlByTag(String xml, String tag) {
        if (xml == null || tag == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only the first start tag whose name equals tag exactly is used; later matches
                // are ignored.
                if (eventType == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                    // nextText throws when the element contains child elements. The catch below
                    // then turns that into null.
                    return parser.nextText().trim();
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            log(TAG, "xml: " + e.getMessage());
        } catch (IOException e) {
            log(TAG, "xml: " + e.getMessage());
        }
        return null;
    }

    /** 读出整个流(UTF-8)并关闭它; 流为 null 或读取失败时为 null */
    public static String convertStreamToString(InputStream is) {
        if (is == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            // Reads in chunks of 4096 characters until read returns -1.
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, n);
            }
        } catch (IOException e) {
            log(TAG, "read: " + e.getMessage());
            // On a read error any text read so far is discarded. The finally block still closes
            // the stream.
            return null;
        } finally {
            try {
                // The stream is closed on every path, so the caller must not use it afterwards.
                is.close();
            } catch (IOException e) {
                log(TAG, "close: " + e.getMessage());
            }
        }
        return builder.toString();
    }

    // /////////////////////// 错误 //////////////////////////////

    /** 按错误码提示连接错误 */
    public static void handlerError(Context context, int errorCode) {
        // Falls back to the global context. With neither available nothing is shown.
        Context ctx = context != null ? context : AppConfig.mContext;
        if (ctx == null) {
            return;
        }
        log(TAG, "error " + errorCode);
        // Code 404, for example, shows the connection_error text followed by " (404)".
        showToast(ctx.getString(R.string.connection_error) + " (" + errorCode + ")");
    }

    /** 服务器返回的信息("data" 或 "msg"), 没有时为连接错误的文字 */
    public static String getErrorMessage(JSONObject json, Context context) {
        if (json != null) {
            // "data" is used only when it is a non-empty string. A JSON object under "data" is
            // skipped in favour of "msg".
            Object data = json.opt("data");
            if (data instanceof String && !TextUtils.isEmpty((String) data)) {
                return (String) data;
            }
            // optString returns "" for a missing key, so the empty check covers both a missing and
            // an empty msg.
            String msg = json.optString("msg");
            if (!TextUtils.isEmpty(msg)) {
                return msg;
            }
        }
        Context ctx = context != null ? context : AppConfig.mContext;
        // The fallback text when the response has neither field or json is null.
        return ctx.getString(R.string.connection_error);
    }

    // /////////////////////// 网络 //////////////////////////////

    private static NetworkInfo getActiveNetworkInfo() {
        if (AppConfig.mContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) AppConfig.mContext.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** 当前连接是否为 WIFI */
    public static boolean isWifiConnect() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only a wifi link that is connected counts. A wifi link that is still connecting gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** "wifi"、移动网络的制式名(如 "lte")或其类型名; 无连接时为 "none" */
    public static String getNetworkTypeName() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // A mobile link reports its subtype, for example "LTE" becomes "lte". With no subtype the
        // type name is used, for example "MOBILE" becomes "mobile".
        String name = info.getSubtypeName();
        if (TextUtils.isEmpty(name)) {
            name = info.getTypeName();
        }
        return name == null ? "" : name.toLowerCase(Locale.US);
    }

    /** SIM 卡运营商代码(MCC+MNC, 如 "46000"), 没有时为空串 */
    public static String getSimOperator() {
        if (AppConfig.mContext == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) AppConfig.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** 是否中国移动的 SIM 卡 */
    public static boolean isChinaMobile() {
        String operator = getSimOperator();
        // A missing SIM gives "" from getSimOperator, so the result is false.
        return operator.equals("46000") || operator.equals("46002") || operator.equals("46004")
                || operator.equals("46007") || operator.equals("46008");
    }

    /** 打开浏览器 */
    public static void gotoBrowsers(String url) {
        if (TextUtils.isEmpty(url) || AppConfig.mContext == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is needed because mContext may not be an Activity, and starting an activity
        // from another kind of context requires the flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppConfig.mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app to open the URL, the failure is only logged.
            log(TAG, "no browser for " + url);
        }
    }

    private static WifiInfo getWifiInfo() {
        if (AppConfig.mContext == null) {
            return null;
        }
        WifiManager wifi = (WifiManager) AppConfig.mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    /** WIFI 网卡的 MAC 地址("aa:bb:..."), 取不到时为 null */
    public static String getLocalMacAddress() {
        WifiInfo info = getWifiInfo();
        String mac = info == null ? null : info.getMacAddress();
        // The system reports the placeholder address when the real MAC is hidden, so that value
        // falls back to the interface scan below.
        if (!TextUtils.isEmpty(mac) && !FAKE_MAC.equals(mac)) {
            return mac;
        }
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : nifs == null ? new ArrayList<NetworkInterface>() : Collections.list(nifs)) {
                // Only the interface named wlan0 (any letter case) is used. If it has no hardware
                // address, the result is null without trying other interfaces.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] address = nif.getHardwareAddress();
                if (address == null || address.length == 0) {
                    return null;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    if (builder.length() > 0) {
                        builder.append(':');
                    }
                    // The bytes are joined as lowercase hex pairs with colons, such as
                    // "aa:bb:cc:dd:ee:ff".
                    builder.append(String.format(Locale.US, "%02x", b & 0xff));
                }
                return builder.toString();
            }
        } catch (SocketException e) {
            log(TAG, "mac: " + e.getMessage());
        }
        return null;
    }

    /** 本机 IPv4 地址(如 "192.168.1.5"), 取不到时为空串 */
    public static String getLocalIPAddress() {
        WifiInfo info = getWifiInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            // WifiInfo 的地址为小端序
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "."
                    + ((ip >> 24) & 0xff);
        }
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : nifs == null ? new ArrayList<NetworkInterface>() : Collections.list(nifs)) {
                // Returns the first non-loopback IPv4 address in enumeration order and skips IPv6
                // addresses.
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            log(TAG, "ip: " + e.getMessage());
        }
        return "";
    }

    // /////////////////////// 应用信息 //////////////////////////////

    public static String getAppName() {
        if (AppConfig.mContext == null) {
            return null;
        }
        PackageManager pm = AppConfig.mContext.getPackageManager();
        return AppConfig.mContext.getApplicationInfo().loadLabel(pm).toString();
    }

    /** 本应用的 PackageInfo, 取不到时为 null */
    public static PackageInfo getPackageInfo() {
        if (AppConfig.mContext == null) {
            return null;
        }
        try {
            // Flags 0 fetch only the basic fields such as versionName.
            return AppConfig.mContext.getPackageManager().getPackageInfo(AppConfig.mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 按点分的数字逐段比较版本号, 如 "1.10" 比 "1.9" 新. 非数字部分按 0 计, null 最旧.
     */
    public static int compareVersion(String v1, String v2) {
        if (v1 == null || v2 == null) {
            // Both null gives 0, only v1 null gives -1 and only v2 null gives 1.
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        // The regex splits on literal dots. Trailing empty parts are dropped, so "1.2." splits
        // like "1.2".
        String[] parts1 = v1.trim().split("\\.");
        String[] parts2 = v2.trim().split("\\.");
        // The shorter version is padded with zeros, so "2.0" and "2" compare equal.
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            long n1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            long n2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (n1 != n2) {
                // For example "1.10" against "1.9": the second parts are 10 and 9, so the result
                // is 1.
                return n1 > n2 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        // Takes at most 18 leading digits so the value always fits in a long. For example "3rc1"
        // gives 3 and "rc1" gives 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
