/*
 * Checks a remote endpoint for newer plugin bundle versions, downloads each accepted patch while a
 * progress dialog is shown, and can restart the process afterwards. checkUpdate calls
 * requestUpdateInfo, whose worker thread sends a signed POST and passes the parsed UpgradeInfo to
 * CallbackHandler on the thread that created it. That callback filters entries by version, builds
 * the dialog and calls downloadUpdates, whose worker thread reports progress (what 2) and a final
 * boolean (what 1) through UpdateHandler. The request body comes from buildSignedQuery, which
 * fills appId, appKey and channelId from a JSON block at the end of the APK or from manifest
 * meta-data. The storage folders are created when the class loads.
 */
package net.jaltador.small;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvono.pay.ZenvoNoSDK;
import com.zenvono.pay.CornerView;
import com.zenvono.pay.utils.SmallLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the server for bundle updates, downloads the patches and shows the progress in a dialog.
 */
public class UpgradeManager {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Root folder on external storage; the download, cache and temp folders below are children of
     * it.
     */
    public static final File baseDir = new File(Environment.getExternalStorageDirectory(), "ttgame");
    public static final File downloadDir = new File(baseDir, "download");
    public static final File cacheDir = new File(baseDir, "cache");
    public static final File tempDir = new File(baseDir, "temp");

    static {
        // Runs once at class load and creates the base, download and cache folders if they are
        // missing; tempDir is not created here, and the mkdirs results are ignored.
        ensureDirs(baseDir, downloadDir, cacheDir);
    }

    /**
     * Used for network checks, preferences, assets, the restart alarm and the AlertDialog, so it
     * must be able to host a dialog when an update is found.
     */
    private Context context;
    /**
     * Set by checkUpdate and dismissed and nulled by the result callback; UpdateHandler checks it,
     * so progress messages that arrive after dismissal are dropped.
     */
    private AlertDialog dialog;
    /**
     * Created together with progressText in createProgressDialog; both stay null if the logo asset
     * cannot be opened.
     */
    private MyProgressBar progressBar;
    private TextView progressText;
    /**
     * Replaced on every requestUpdateInfo call; Handler() binds to the calling thread's Looper, so
     * checkUpdate must run on a thread that has one.
     */
    private CallbackHandler resultHandler;
    /**
     * Created in downloadUpdates and reused by checkUpdate's result callback to post the delayed
     * restart message 10, which works because downloadUpdates always runs before that callback.
     */
    private UpdateHandler updateHandler;

    /**
     * Called once when nothing needs updating, or after a download ends without a restart being
     * scheduled; it is not called when a restart is queued.
     */
    public interface FinishListener {

        void onFinish();
    }

    /**
     * upgraded is true only when the manifest update and every enabled patch succeeded.
     */
    private interface ResultCallback {

        void onResult(boolean upgraded);
    }

    /**
     * Always returns the same fixed endpoint, whatever the debug flag says.
     */
    private String getUpdateUrl() {
       ZenvoNoSDK.isDebugMode();
       return "https://hot-update.game-host.example/api/app/hot_update";
    }

    public UpgradeManager(Context context) {
        this.context = context;
    }

    /**
     * Every callback here runs on the Looper thread that called checkUpdate, because both handlers
     * are created on it.
     */
    public void checkUpdate(final FinishListener listener) {
        SmallLog.e("UpgradeManager","检查更新");
        requestUpdateInfo(new UpgradeInfoCallback() {
            @Override
            public void onUpgradeInfo(UpgradeInfo upgradeInfo) {
                SmallLog.e("UpgradeManager","更新内容:"+upgradeInfo);
                Map<String, Integer> versions = Small.getBundleVersions();
                SmallLog.e("UpgradeManager","versions:本地"+versions.toString());
                boolean updated = false;
                // A null upgradeInfo comes from no network, a non-200 reply, a non-zero code or
                // any parse error; updated then stays false and the listener finishes at once.
                if (upgradeInfo != null) {
                    for (UpdateInfo info : upgradeInfo.updates) {
                        Integer localVersion = versions.get(info.packageName);
                        // A bundle with no local version is treated as 5600, the same floor the
                        // server version is compared against.
                        if (localVersion == null) {
                            localVersion = 5600;
                        }
                        SmallLog.e("UpgradeManager","version:"+localVersion);
                        // An entry is kept only when its server version is above 5600 and above
                        // the local one. For example, local missing (5600) and server 5601 is
                        // kept; local 5700 and server 5650 is disabled.
                        if (5600<info.version&& localVersion < info.version) {
                            updated = true;
                        } else {
                            // Disabled entries stay in the list but downloadUpdates skips them.
                            info.enable = false;
                        }
                    }
                }
                SmallLog.e("UpgradeManager","isNeedUpdate:"+updated);
                if (!updated) {
                    listener.onFinish();
                    return;
                }
                // The dialog can be null if the logo asset fails to load; the download still runs,
                // and every later use of dialog checks for null.
                dialog = createProgressDialog();
                downloadUpdates(upgradeInfo, new ResultCallback() {
                    @Override
                    public void onResult(boolean upgraded) {
                        // The dialog is dismissed first so the toast is not covered; the checks
                        // allow for a null dialog or one already closed.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = null;
                        String msg = upgraded ? "更新成功" : "更新失败";
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        // A restart is queued only after a successful upgrade when the SDK's
                        // restart flag is set: message 10 fires after 3000 ms and calls
                        // restartApp, and the listener is skipped.
                        if (upgraded&&ZenvoNoSDK.isRestartApp ){
                            Toast.makeText(context,"游戏重启中,请稍后",Toast.LENGTH_SHORT).show();
                            updateHandler.sendEmptyMessageDelayed(10, 3000);
                            //等待就更新好再启动app
                        } else
                        listener.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Always posts exactly one what 1 message to resultHandler: the parsed UpgradeInfo on success,
     * null on any failure.
     */
    private void requestUpdateInfo(UpgradeInfoCallback callback) {
        resultHandler = new CallbackHandler(callback);
        new Thread() {
            @Override
            public void run() {
                // With no connected network the request is skipped and null is reported.
                if (!isNetworkAvailable(context)) {
                    resultHandler.obtainMessage(1, null).sendToTarget();
                    return;
                }
                try {
                    String response = postRequest(getUpdateUrl());
                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        // Only code 0 counts as success; any other code reports null.
                        if (json.getInt("code") == 0) {
                            JSONObject data = json.getJSONObject("data");
                            // manifest is optional, while a missing updates array throws and ends
                            // in the catch below with a null result.
                            JSONObject manifest = data.has("manifest") ? data.getJSONObject("manifest") : null;
                            JSONArray updates = data.getJSONArray("updates");
                            int count = updates.length();
                            List<UpdateInfo> infos = new ArrayList<>(count);
                            for (int i = 0; i < count; i++) {
                                JSONObject item = updates.getJSONObject(i);
                                UpdateInfo info = new UpdateInfo();
                                // pkg, version and url are all required; one missing or mistyped
                                // field in any item discards the whole response.
                                info.packageName = item.getString("pkg");
                                info.version = item.getInt("version");
                                info.downloadUrl = item.getString("url");
                                infos.add(info);
                            }
                            UpgradeInfo upgradeInfo = new UpgradeInfo();
                            upgradeInfo.manifest = manifest;
                            upgradeInfo.updates = infos;
                            resultHandler.obtainMessage(1, upgradeInfo).sendToTarget();
                        } else {
                            resultHandler.obtainMessage(1, null).sendToTarget();
                        }
                    } else {
                        resultHandler.obtainMessage(1, null).sendToTarget();
                    }
                } catch (Exception e) {
                    SmallLog.e("UpgradeManager", e.toString());
                    e.printStackTrace();
                    resultHandler.obtainMessage(1, null).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Inner class, so it reaches dialog, progressBar and progressText of the enclosing manager; it
     * handles the result (1), progress (2) and restart (10) messages.
     */
    private class UpdateHandler extends Handler {

        private ResultCallback callback;

        public UpdateHandler(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // obj is the Boolean passed by downloadUpdates.
                    callback.onResult((Boolean) msg.obj);
                    break;

                case 2:
                    if (dialog != null && dialog.isShowing()) {
                        // obj is an Integer percent from 0 to 100 computed by the download loop.
                        progressBar.setProgress((Integer) msg.obj);
                        progressText.setText("游戏更新中,请稍后:" + msg.obj + "%");
                    }
                    break;
                    //杀进程，自动重启
                case 10:
                    // Ends this process after scheduling a relaunch.
                    restartApp();
                    break;
            }
        }
    }

    /**
     * Applies the manifest first, then downloads enabled patches one at a time; it stops at the
     * first failure, so patches applied earlier stay in place.
     */
    private void downloadUpdates(final UpgradeInfo upgradeInfo, final ResultCallback callback) {
        updateHandler = new UpdateHandler(callback);
        new Thread() {
            @Override
            public void run() {
                File patchFile = null;
                try {
                    // Update manifest first
                    if (upgradeInfo.manifest != null){
                        // A manifest that cannot be applied reports failure before any download
                        // starts.
                        if (!Small.updateManifest(upgradeInfo.manifest,false)){
                            updateHandler.obtainMessage(1, false).sendToTarget();
                            return;
                        }
                    }
                    //Start download
                    for (UpdateInfo updateInfo : upgradeInfo.updates) {
                        if (!updateInfo.enable) continue;

                        Bundle bundle = Small.getBundle(updateInfo.packageName);
                        // Each patch is written to a ".tmp" sibling of the bundle's patch file, so
                        // the current patch is kept until the new one has passed validation.
                        File versionedFile = bundle.getPatchFile();
                        patchFile = new File(versionedFile + ".tmp");

                        HttpURLConnection connection = (HttpURLConnection) new URL(updateInfo.downloadUrl).openConnection();
                        // Connect and read timeouts are each 5 seconds; a stalled read throws and
                        // reaches the catch below.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        InputStream is = connection.getInputStream();
                        // getContentLength returns -1 when the length is unknown, and then no
                        // progress messages are sent.
                        long total = connection.getContentLength();
                        long sofarTotal = 0;
                        OutputStream os = new FileOutputStream(patchFile);
                        byte buf[] = new byte[1024];
                        int percent = 0;
                        do {
                            int count = is.read(buf);
                                    if (count == -1) {
                                        break;
                                    }
                                    os.write(buf, 0, count);
                                    sofarTotal += count;
                                    // Percent is recomputed per chunk and sent only when it
                                    // changes, so at most about 100 messages per file. For
                                    // example, with total 2048, after 1024 bytes current = 100 *
                                    // 1024 / 2048 = 50.
                                    if (total > 0 && sofarTotal <= total){
                                        int current = (int) (100 * sofarTotal / total);
                                        if (current != percent) {
                                            percent = current;
                                            updateHandler.obtainMessage(2,percent).sendToTarget();
                                        }
                                    }
                        } while (true);
                                os.flush();
                                os.close();
                                is.close();
                        // A patch is accepted only if its config names the expected package;
                        // bundle.upgrade() runs before the old versioned file is deleted and the
                        // temp file is renamed into its place.
                        if(isValidPackage(patchFile)){
                            bundle.upgrade();
                                if (versionedFile.exists())
                                    versionedFile.delete();
                                patchFile.renameTo(versionedFile);
                            }else{
                                // A rejected patch is deleted and failure is reported; later
                                // entries are not downloaded.
                                patchFile.delete();
                                updateHandler.obtainMessage(1, false).sendToTarget();
                                return;
                            }


                    }
                    // Reached only when every enabled entry passed, including when none were
                    // enabled.
                    updateHandler.obtainMessage(1, true).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    // patchFile holds only the most recent temp file, so only that one is removed
                    // on error.
                    if (patchFile != null) {
                        patchFile.delete();
                    }
                    updateHandler.obtainMessage(1, false).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Returns true only if the archive holds assets/config.ini with a line whose key is pkg and
     * whose value is the expected package id; a file that is not a zip throws, and downloadUpdates
     * reports that as failure.
     */
    private boolean isValidPackage(File patchFile) throws Exception {
        HashMap<String,String> configMap = readPackageConfig(patchFile);
        String packageId = configMap.get("pkg");
        if (packageId != null && packageId.equals("ttgame")) {
            return true;
        }
        return false;
    }

    /**
     * Walks the entries with a ZipInputStream but reads the matching entry's content through the
     * ZipFile, and collects key=value lines from assets/config.ini only.
     */
    private HashMap<String,String> readPackageConfig(File patchFile) throws Exception {
        HashMap<String,String> configMap = new HashMap<>() ;
        ZipFile zipFile = new ZipFile(patchFile);
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(patchFile));
        ZipInputStream zipInputStream = new ZipInputStream(bis);
        ZipEntry ze ;
        while ((ze = zipInputStream.getNextEntry()) != null) {
            if (!ze.isDirectory()) {
                String entryName = ze.getName();
                if (entryName.equals("assets/config.ini")){
                    BufferedReader br = new BufferedReader(new InputStreamReader(zipFile.getInputStream(ze)));
                    String str;
                    while ((str = br.readLine()) != null) {
                        Log.e("UpgradeManager",str);
                        // A line is kept only if it splits into exactly two parts: "pkg = x" gives
                        // key pkg and value x, while "a=b=c" (three parts) and "key=" (trailing
                        // empty part dropped, one part) are skipped. A later duplicate key
                        // overwrites the earlier one.
                        String[] splitValue = str.split("=");
                        if(splitValue.length!=2){
                            continue;
                        }
                        configMap.put(splitValue[0].trim(),splitValue[1].trim());
                    }
                }
            }
            zipInputStream.closeEntry();
        }
        zipInputStream.close();
        zipFile.close();
        return configMap;
    }

    /**
     * Result of one update check; manifest is null when the response has none.
     */
    private static class UpgradeInfo {
        public JSONObject manifest;
        public List<UpdateInfo> updates;

        @Override
        public String toString() {
            return "UpgradeInfo{" +
                    "manifest=" + manifest +
                    ", updates=" + updates +
                    '}';
        }
    }

    /**
     * One server entry; enable starts true and is cleared by checkUpdate when the version is not
     * newer.
     */
    private static class UpdateInfo {
        public String packageName;
        public int version;
        public String downloadUrl;
        public boolean enable = true;

        @Override
        public String toString() {
            return "UpdateInfo{" +
                    "packageName='" + packageName + '\'' +
                    ", version=" + version +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", enable=" + enable +
                    '}';
        }
    }

    private interface UpgradeInfoCallback {

        void onUpgradeInfo(UpgradeInfo upgradeInfo);
    }

    /**
     * Static, so it holds only the callback; any message other than what 1 is ignored.
     */
    private static class CallbackHandler extends Handler {

        private UpgradeInfoCallback callback;

        public CallbackHandler(UpgradeInfoCallback callback) {
            this.callback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                callback.onUpgradeInfo((UpgradeInfo) msg.obj);
            }
        }
    }

    /**
     * Sets an RTC alarm 1 second ahead that fires the app's launch intent once, then kills the
     * current process so the app starts fresh with the new bundles.
     */
    public void restartApp(){
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(context.getApplicationContext(),0,intent,PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC,System.currentTimeMillis()+1000,restartIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * True as soon as any network reports CONNECTED; a missing ConnectivityManager or an empty
     * list gives false.
     */
    private static final boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sends the signed query string as the POST body and returns the response text only on HTTP
     * 200, otherwise null; the cast needs an https URL, and any other scheme throws, which
     * requestUpdateInfo reports as a null result.
     */
    public String postRequest(String url) throws Exception {
        SmallLog.e("UpgradeManager", "请求网址" + url);
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setReadTimeout(5000);
        conn.setConnectTimeout(5000);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        String param = buildSignedQuery();
        SmallLog.e("UpgradeManager", "加密后" + param);
        conn.getOutputStream().write(param.getBytes());
        conn.getOutputStream().flush();
        conn.getOutputStream().close();
        int code = conn.getResponseCode();
        SmallLog.e("HttpUtil", "code=" + code);
        // 输出返回状态码
        if (code == HttpURLConnection.HTTP_OK) {
            return readResponse(conn);
        } else {
            return null;
        }
    }

    /**
     * Joins the lines without separators, which still parses as JSON; returns null if reading
     * fails, and always closes the reader and disconnects.
     */
    private static String readResponse(HttpURLConnection conn) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer sb = new StringBuffer();
            String line = reader.readLine();
            while (null != line) {
                sb.append(line);
                line = reader.readLine();
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
            conn.disconnect();
        }

        return null;
    }

    /**
     * 构造请求参数；appid、appkey和渠道号先从APK注释中读取，失败时从meta-data读取.
     */
    private Map<String, String> buildRequestParams() {
        // ids is the text block read from the end of the APK; when it is empty or is not valid
        // JSON, the values come from manifest meta-data instead.
        String ids = readChannelFromApk(context);
        if (TextUtils.isEmpty(ids)) {
            try {
                loadMetaData(context);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                parseJsonConfig(ids);
            } catch (JSONException e) {
                try {
                    loadMetaData(context);
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
                SmallLog.e(getClass().getSimpleName(), "json解析失败了");
            }

        }
        // appId and channelId can still be null here if neither source set them; buildSignedQuery
        // turns null values into empty strings.
        Map<String, String> params = new HashMap<>();
        params.put("_appid", appId);
        params.put("_type", "json");
        // The same timestamp is reused by buildSignedQuery to derive the signing key, so both must
        // come from this map.
        params.put("_timestamp", System.currentTimeMillis() + "");
        params.put("_rid", channelId);
        params.put("_sign_type", "md5_16");
        params.put("_device_id", getDeviceId(context));
        params.put("_version", getSDKVersion());
        params.put("_app_version", getAppVersionName());
        return params;
    }

    /**
     * Reports the local version of one fixed bundle, or 5600 when that bundle has none.
     */
    public static String getSDKVersion() {
        SmallLog.e("UpgradeManager","getSDKVersion");
        Map<String, Integer> versions = Small.getBundleVersions();
        Integer localVersion = versions.get("com.ttgame.pay");
        if (localVersion == null) {
            localVersion = 5600;
        }
        SmallLog.e("UpgradeManager","return SDKVersion:"+localVersion);
        return String.valueOf(localVersion);

    }

    /**
     * Returns an empty string when the package cannot be looked up.
     */
    public String getAppVersionName() {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Tries the telephony device id first; any exception, including a missing permission, is
     * caught. When it is empty, a random UUID is used and stored under "uuid" so later calls
     * return the same value.
     */
    public static String getDeviceId(Context context) {
        String did = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            did = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 如果IMEI获取失败，使用UUID
        if (TextUtils.isEmpty(did)) {
            did = getPref(context, "uuid", "");
            if (TextUtils.isEmpty(did)) {
                did = UUID.randomUUID().toString();
                putPref(context, "uuid", did);
            }
        }

        return did;
    }

    /**
     * commit writes synchronously, so the value is stored before getDeviceId returns.
     */
    public static void putPref(Context context, String name, String value) {
        SharedPreferences sp = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(name, value);
        edit.commit();
    }

    /**
     * Set only as a side effect of buildRequestParams through parseJsonConfig or loadMetaData; it
     * is null before the first request.
     */
    private String appId;
    private String appKey;


    private String channelId;

    public static String getPref(Context context, String name, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
        return sp.getString(name, defaultValue);
    }

    /**
     * Reads the last 1024 bytes of the APK and scans backward for a two-byte little-endian length
     * L sitting right before the final L bytes, which are returned as text. For example, if the
     * file ends with bytes 05 00 then five text bytes, the match is at i = 6, j = 1018, and the
     * text is buffer[1019..1023].
     */
    public String readChannelFromApk(Context context) {
        String id = "";
        try {
            //获取apk程序的路径
            String apkPath = context.getPackageCodePath();
            //建立随机读取文件访问
            RandomAccessFile apkFile = new RandomAccessFile(apkPath, "r");
            //得到apk文件大小
            int apkLength = (int) apkFile.length();
            // Files shorter than 1024 bytes return the empty string.
            if (apkLength < 1024) return id;
            // 使文件指针指向最后1024的位置
            apkFile.seek(apkLength - 1024);
            //创建1024个字节的缓冲
            byte[] buffer = new byte[1024];
            //将读出的内容放入到缓冲中
            apkFile.read(buffer, 0, 1024);
            //关闭流通道
            apkFile.close();
            //定义扫描标记
            int i = 1;
            // The scan covers i from 1 to 1022, so text up to 1021 bytes is found; the match
            // condition makes k + value equal 1024, so the text always ends at end of file.
            while (i < 1023) {
                //当前位置
                int j = 1024 - i;
                //获取第一个字节数据
                byte byte1 = buffer[(j - 1)];
                //获取第二个字节数据
                byte byte2 = buffer[j];
                //定义数据长度
                int value = (byte1 & 0xFF) + (byte2 & 0xFF) * 256;
                //判断数据长度是否等于扫描到的当前值+1
                if (i == (value + 1)) {
                    //得到标记位置
                    int k = j + 1;
                    //得到数据
                    return new String(buffer, k, value);
                } else {
                    i++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * TT_APPID must be numeric and TT_APPKEY a string, while TT_CHANNELID can be any JSON type; a
     * missing or mistyped key throws JSONException, and the caller then falls back to meta-data.
     */
    private void parseJsonConfig(String ids) throws JSONException {
        JSONObject jsonObject = new JSONObject(ids);
        appId = String.valueOf(jsonObject.getInt("TT" + "_APPID"));
        appKey = jsonObject.getString("TT" + "_APPKEY");

        channelId = jsonObject.get("TT" + "_CHANNELID").toString();

        SmallLog.e("UpgradeManager", "Comment:" + "productid" + ":" + appId);
        SmallLog.e("UpgradeManager", "Comment:" + "retailer" + ":" + ":" + channelId);
    }

    /**
     * Reads the same three keys from the application's manifest meta-data; getInt gives 0 when the
     * id key is absent, so appId becomes "0".
     */
    private void loadMetaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo appInfo = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        android.os.Bundle bundle = appInfo.metaData;
        if (bundle != null) {
            appId = String.valueOf(bundle.getInt("TT" + "_APPID"));
            appKey = bundle.getString("TT" + "_APPKEY");
            SmallLog.e("UpgradeManager", "id" + appId);

            channelId = bundle.get("TT" + "_CHANNELID").toString();
        }
    }

    /**
     * 使用sha1方式计算摘要，返回十六进制字符串.
     */
    public static String sha1Hex(String text) {
        // Returns 40 lowercase hex characters, or null only when SHA-1 is unavailable; text is
        // encoded with the platform default charset.
        try {
            MessageDigest digest = MessageDigest
                    .getInstance("SHA-1");
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                // A byte below 16 gives one digit, so a leading zero is added: 0x0a gives "a" and
                // becomes "0a".
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造带签名的请求参数.
     */
    private String buildSignedQuery() throws Exception {
        // Keys are sorted so the signed string does not depend on HashMap order; query and values
        // are built the same way, and the signature covers all of them.
        StringBuilder query = new StringBuilder();
        Map<String, String> params = buildRequestParams();
        List<String> names = new ArrayList<String>(params.keySet());
        Collections.sort(names);
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String value = params.get(name);
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            query.append(name + "=" + URLEncoder.encode(value, "utf-8") + "&");
            values.append(name + "=" + URLEncoder.encode(value, "utf-8")+ "&");
        }
        String key = appKey;
        String timestamp = params.get("_timestamp");

        // The signing key is the SHA-1 of appKey followed by the timestamp, appended as
        // "key=<hex>" after the last "name=value&" pair. The SHA-1 of that whole string becomes
        // _sign, which is added to the query but not the key itself.
        String keySha1 = sha1Hex(key + timestamp);
        String keyParam = "key=" + keySha1;
        values.append(keyParam);
        // ---build the signature ---
        String sign = sha1Hex(values.toString()).toLowerCase();
        query.append("_sign=" + sign);

        return query.toString();
    }

    /**
     * Both check methods return without throwing, so any certificate chain passes, and it reports
     * no accepted issuers.
     */
    private static class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{};
        }
    }


    public static class AcceptAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // Accepts every host name.
            return true;
        }
    }

    // 创建一个信任所有证书的SocketFactory，相当于对证书不做校验了
    public static SSLSocketFactory createTrustAllSocketFactory() {
        // Builds a TLS context around TrustAllManager; any exception is swallowed and null is
        // returned.
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            TrustManager[] trustAllCerts = new TrustManager[]{new TrustAllManager()};
            sc.init(null, trustAllCerts, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        return ssfFactory;
    }

    /**
     * Skips folders that already exist and accepts a null array.
     */
    public static void ensureDirs(File... dirs){
        if (dirs != null){
            for (int i = 0; i < dirs.length; i++){
                File dir = dirs[i];
                if (!dir.exists()) dir.mkdirs();
            }
        }
    }

    /**
     * Builds a vertical layout with logo, percent text and progress bar inside a rounded
     * container, shows it as a non-cancelable dialog and returns it; it returns null if the logo
     * asset cannot be opened.
     */
    private AlertDialog createProgressDialog() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int paddingTop = dpToPx(context, 10);
        int paddingLeft = dpToPx(context, 35);
        container.setPadding(paddingLeft, 0, paddingLeft, paddingTop);
        cp.gravity = Gravity.CENTER_HORIZONTAL;
        cp.setMargins(0, dpToPx(context, 10), 0, 0);

        try {
            int density = context.getResources().getDisplayMetrics().densityDpi;
            String name = "ic_logo_title_m.png";
            // Picks the logo by screen density: up to XHIGH (320) uses the "l" file, above XXHIGH
            // (480) the "h" file, and anything between, such as 400 dpi, keeps the "m" file.
            if (density <= DisplayMetrics.DENSITY_XHIGH) {
                name = "ic_logo_title_l.png";
            }else if(density > DisplayMetrics.DENSITY_XXHIGH){
                name = "ic_logo_title_h.png";
            }
            InputStream is = context.getAssets().open(name);
            ImageView imageView = new ImageView(context);
            imageView.setImageBitmap(decodeBitmap(is));
            is.close();
            imageView.setLayoutParams(cp);
            container.addView(imageView);

            progressText = new TextView(context);
            progressText.setText("游戏更新中,请稍后:0%");
            progressText.setGravity(Gravity.CENTER);
            progressText.setTextColor(Color.BLACK);
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            progressText.setLayoutParams(cp);
            container.addView(progressText);

            progressBar = new MyProgressBar(context);
            progressBar.setLayoutParams(cp);
            progressBar.setCornerRadius(8);
            progressBar.setMax(100);
            int textPadding = dpToPx(context, 5);
            progressBar.setPadding(0, textPadding, 0, 0);
            // These params replace cp, so the bar has no top margin or centering and is 15 dp
            // tall.
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    dpToPx(context, 15)));
            container.addView(progressBar);

            CornerView rootView = new CornerView(context);
            rootView.setCorner(10);
            rootView.addView(container);
            // The content view is set after show() and the width after that; the window is 265 dp
            // wide.
            AlertDialog dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(false);
            dialog.show();
            dialog.setContentView(rootView);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dpToPx(context, 265);
            window.setAttributes(lp);
            return dialog;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by densityDpi / 160 and rounds to nearest: at 480 dpi, 10 dp gives 3.0 * 10 + 0.5
        // = 30.5, which truncates to 30 px.
        return (int) ((context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) * dp + 0.5);
    }

    public Bitmap decodeBitmap(InputStream is) {
        // Returns null if the stream does not hold a decodable image.
        return BitmapFactory.decodeStream(is);
    }

    /**
     * Draws a light gray rounded track, then the same rounded shape in blue, clipped to the width
     * fraction progress / max.
     */
    private class MyProgressBar extends View {

        private Paint paint;
        private float density;
        private RectF bounds;
        private Rect clipRect;
        private float progress;
        private float max;
        /**
         * Given in dp and multiplied by density when drawn, so 8 gives 16 px on a density-2.0
         * screen.
         */
        private float cornerRadius;

        public void setCornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        public void setProgress(float progress) {
            this.progress = progress;
            invalidate();
        }

        public void setMax(float max) {
            this.max = max;
            invalidate();
        }

        public MyProgressBar(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = getWidth();
            int height = getHeight();

            if (bounds == null) {
                bounds = new RectF();
            }
            // The top padding insets the rounded shape from both the top and the bottom edge.
            bounds.set(0, getPaddingTop(), width, height - getPaddingTop());

            canvas.save();

            paint.setColor(Color.LTGRAY);
            canvas.drawRoundRect(bounds, cornerRadius * density, cornerRadius * density, paint);

            canvas.restore();

            canvas.save();

            // For example, progress 40, max 100 and width 500 give a 200 px fill; the clip keeps
            // the blue part's rounded corners the same as the track's.
            int p = (int) (progress / max * width);
            if (clipRect == null) {
                clipRect = new Rect();
            }
            clipRect.set(0, 0, p, height);
            canvas.clipRect(clipRect);

            paint.setColor(0xff6791fd);
            canvas.drawRoundRect(bounds, cornerRadius * density, cornerRadius * density, paint);

            canvas.restore();
        }
    }
}
