/*
 * Fetches an ad configuration for the game, keeps it as a list of parsed entries, and shows those
 * entries one at a time as dialogs. init asks the config server for the address of an XML file. A
 * background task then downloads and parses that file into both the entries field and AdInfo.
 * showAdDialog reads the list back from AdInfo, checks each candidate with the availability
 * server, and either shows it or drops it while advancing a shared index. showAdExitDialog uses
 * the first entry of the same entries field when the player leaves, and setContext must be called
 * before any dialog is built.
 */
package com.lannoria.sdk.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lannoria.platform.AppConfig;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LoginUserInfo;
import com.lannoria.platform.NetworkConfig;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkHelper;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.DialogHelper;
import com.lannoria.sdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AdHelper {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * helper.
     */
    private static AdHelper sInstance;

    public List<AdXmlParser.Entry> entries;// 广告配置
    /**
     * Cursor into entries for the next ad to offer; it moves forward after each ad that passes the
     * server check.
     */
    private int index = 0;
    /**
     * Used to build both dialogs, which cast it to Activity, and to read the error strings in
     * DownloadXmlTask.
     */
    private Context context;

    /**
     * Last dialogs created; showAdDialog checks them so a new ad never opens while either one is
     * showing.
     */
    private LannoRiaDialog dialog;
    private LannoRiaExitDialog exitDialog;

    public static final String TAG = "AdHelper";

    public static synchronized AdHelper getInstance() {
        if (sInstance == null) {
            sInstance = new AdHelper();
        }

        return sInstance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 初始化广告配置
     */
    public void init() {
        // The config is only fetched on Wi-Fi; otherwise nothing loads and showAdDialog returns
        // without showing anything.
        if (BaseHelper.isWifiConnect()) {
            NetworkParameters p = new NetworkParameters();
            p.add("gameId", AppConfig.gameId);
            p.add("channel", AppConfig.channel);
            p.add("version", AppConfig.versionName);

            RequestListener listener = new RequestListener() {

                @Override
                public void onError(ZenException ze) {
                }

                @Override
                public void onComplete(String response) {
                    final JSONObject jsonObject = BaseHelper.string2JSON(response);
                    // Success means the JSON has ret equal to 1; any other reply, including text
                    // that does not parse, is only logged.
                    if (jsonObject != null && jsonObject.optInt("ret") == 1) {

                        LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                // The data field is taken as the URL of the XML config; the task
                                // is started from a runnable posted to the platform handler rather
                                // than inside the network callback.
                                new DownloadXmlTask().execute(jsonObject.optString("data"));

                            }
                        });

                    } else {
                        BaseHelper.log(TAG, response);
                    }
                }
            };
            AsyncZenRunner.request(NetworkConfig.AD_CFG_SERVER, p, "GET", listener);
        }
    }

    /**
     * 显示广告窗口
     */
    public void showAdDialog() {

        boolean isShown = dialog != null && dialog.isShowing();
        boolean isExitShown = exitDialog != null && exitDialog.isShowing();
        if (isShown || isExitShown)
            return;
        // The list is read from AdInfo on every call; it is AdInfo's own list, so removals below
        // last until the next config load.
        entries = AdInfo.getInstance().getList();
        // 如果页面还没读取完毕，就不弹框
        if (entries == null || entries.size() <= 0) {
            return;
        }

        // The cursor can point past the end after index++ or removals; with 3 entries, index 3
        // wraps back to 0.
        if (index < 0 || index >= entries.size()) {
            index = 0;
        }
        final AdXmlParser.Entry adEntry = entries.get(index);

        // Only entries with a non-empty type other than exit go to the availability check; exit
        // entries are left for showAdExitDialog.
        if (!TextUtils.isEmpty(adEntry.type) && !"exit".equals(adEntry.type)) {

            RequestListener requestListener = new RequestListener() {

                @Override
                public void onError(ZenException ze) {
                    BaseHelper.log("Ad", ze.toString());
                }

                @Override
                public void onComplete(String response) {
                    BaseHelper.log("Ad", response);
                    JSONObject jsonObject = BaseHelper.string2JSON(response);
                    if (jsonObject != null && jsonObject.optInt("ret") == 1) {
                        try {

                            LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog = new LannoRiaDialog(context, adEntry);
                                    dialog.show();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The cursor moves on only after a successful check, so the next call
                        // offers the following entry.
                        index++;
                    } else {
                        // Removing shifts later entries down, so the same index now names the next
                        // one: with [A, B, C] and index 1, rejecting B leaves [A, C] and index 1
                        // points at C.
                        entries.remove(index);
                        showAdDialog();
                    }
                }
            };
            // 弹框前，需要请求服务器，判断是否能使用，不能使用，继续下一个广告
            try {
                // The dialog is built only in the callback, so nothing shows until the server has
                // answered.
                testAdEntry(adEntry.id, requestListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {// 类型为空或是exit的广告项，不止一个广告时跳到下一个
            // A lone exit or untyped entry, or a list with no typed, non-exit entry, shows nothing.
            // Otherwise the cursor moves on and the call repeats.
            if (!hasShowableAd()) {
                return;
            }
            if (!(entries.size() == 1)) {
                index++;
                showAdDialog();
            }
        }
    }

    /** True when some entry is a typed, non-exit ad, the kind showAdDialog shows. */
    private boolean hasShowableAd() {
        for (AdXmlParser.Entry entry : entries) {
            if (!TextUtils.isEmpty(entry.type) && !"exit".equals(entry.type)) {
                return true;
            }
        }
        return false;
    }

    public void showAdExitDialog() {
        // Reads the entries field, which a config load or showAdDialog fills; while it is null or
        // empty the game exits at once with code 1.
        if (entries == null || entries.size() <= 0) {
            LannoRiaPlatform.getInstance().exit(1);

        } else {
            // Only the first entry is considered; an exit entry anywhere else in the list is not
            // shown here.
            final AdXmlParser.Entry adEntry = entries.get(0);

            if (!TextUtils.isEmpty(adEntry.type) && "exit".equals(adEntry.type)) {
                // If the entry has no actions, get(0) throws and is caught here, and the game exits
                // as without an exit entry.
                try {
                    // Tapping the poster opens the first action's URI in a browser; the exit
                    // dialog's own buttons handle leaving or continuing.
                    final String uri = adEntry.actions.get(0).uri;
                    View.OnClickListener listener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BaseHelper.gotoBrowsers(uri);
                        }
                    };
                    exitDialog = new LannoRiaExitDialog(context, listener, adEntry);
                    exitDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    LannoRiaPlatform.getInstance().exit(1);
                }
            } else {
                LannoRiaPlatform.getInstance().exit(1);
            }
        }
    }

    /**
     * 请求广告信息
     * 
     * @param id
     */
    public void requestAdEntry(int id) {
        // Sends the ad id with device, game, user and build fields; the reply is only logged, so
        // callers get no result.
        NetworkParameters p = new NetworkParameters();
        p.add("imei", AppConfig.imei);
        p.add("gameId", AppConfig.gameId);
        p.add("userId", LoginUserInfo.getInstance().userId);
        p.add("id", id);
        p.add("channel", AppConfig.channel);
        p.add("version", AppConfig.versionName);

        RequestListener requestListener = new RequestListener() {

            @Override
            public void onError(ZenException ze) {
                BaseHelper.log("Ad", ze.toString());
            }

            @Override
            public void onComplete(String response) {
                BaseHelper.log("Ad", response);
            }
        };

        AsyncZenRunner.request(NetworkConfig.AD_REQUEST_SERVER, p, "GET", requestListener);

    }

    /**
     * 请求广告信息
     * 
     * @param id
     */
    public void requestAdEntryWebView(int id, Context context) {
        NetworkParameters p = new NetworkParameters();
        p.add("imei", AppConfig.imei);
        p.add("gameId", AppConfig.gameId);
        p.add("userId", LoginUserInfo.getInstance().userId);
        p.add("id", id);
        p.add("channel", AppConfig.channel);
        p.add("version", AppConfig.versionName);

        // Builds the same query as requestAdEntry, URL-encoded, and opens it in a web dialog
        // instead of sending the request from here.
        String uri = NetworkConfig.AD_REQUEST_SERVER + "?" + NetworkHelper.encodeUrl(p);
        DialogHelper.showWebDialog(context, uri);

    }

    /**
     * 请求判断广告是否可用
     */
    public void testAdEntry(int id, RequestListener requestListener) {
        // Same fields as requestAdEntry but sent to the availability server; the caller's listener
        // decides what the reply means, as showAdDialog does with ret.
        NetworkParameters p = new NetworkParameters();
        p.add("imei", AppConfig.imei);
        p.add("gameId", AppConfig.gameId);
        p.add("userId", LoginUserInfo.getInstance().userId);
        p.add("id", id);
        p.add("channel", AppConfig.channel);
        p.add("version", AppConfig.versionName);

        AsyncZenRunner.request(NetworkConfig.AD_AVAILABLE_SERVER, p, "GET", requestListener);

    }

    /**
     * 广告付费接口
     */
    public void bonusAdEntry() {
        NetworkParameters p = new NetworkParameters();
        p.add("imei", AppConfig.imei);
        p.add("gameId", AppConfig.gameId);
        p.add("channel", AppConfig.channel);
        p.add("version", AppConfig.versionName);

        // No listener is passed, so the reply is not handled here; unlike the other requests this
        // one carries no user or ad id.
        AsyncZenRunner.request(NetworkConfig.AD_PAY_SERVER, p, "GET", null);

    }

    // AsyncTask subclass
    private class DownloadXmlTask extends AsyncTask<String, Void, String> {
        /**
         * Returns "true" on success, or a localized error text when the download or the parse
         * throws.
         */
        @Override
        protected String doInBackground(String... urls) {
            try {
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
                return context.getResources().getString(R.string.connection_error);
            } catch (XmlPullParserException e) {
                return context.getResources().getString(R.string.xml_error);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Error texts parse as false, as does anything other than "true" ignoring case, so the
            // log only shows whether loading finished.
            boolean finished = Boolean.parseBoolean(result);
            Log.e(TAG, "finished==" + finished);
        }
    }

    /**
     * The whole stream is parsed before anything is stored, so entries and AdInfo are replaced
     * only after a successful parse; a thrown exception leaves the old list in place.
     */
    private String loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        AdXmlParser parser = new AdXmlParser();
        boolean finished = false;

        try {
            stream = downloadUrl(urlString);
            entries = parser.parse(stream);
            AdInfo.getInstance().setList(entries);

            finished = true;
        } finally {
            // Closing in finally keeps a parse failure from leaving the stream open.
            if (stream != null) {
                stream.close();
            }
        }
        return String.valueOf(finished);
    }

    /**
     * Opens a GET connection with a 15-second connect timeout and a 10-second read timeout;
     * getInputStream throws IOException on HTTP error statuses, and doInBackground turns that into
     * the connection error text.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        // Starts the query
        conn.connect();
        InputStream stream = conn.getInputStream();
        return stream;
    }
}
