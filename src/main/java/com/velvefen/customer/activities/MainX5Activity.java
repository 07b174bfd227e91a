/*
 * Hosts the app's main web page in a Tencent X5 WebView and links it to native features: printing,
 * sound, notifications, push tags, QR scanning, WeChat login, share and H5 pay, file upload and
 * status bar colour. onCreate builds everything in a fixed order. Page scripts then call the
 * methods of WebAppInterface under the name "lingdian"; these either act directly, post to the UI
 * thread, or send numbered messages to the shared Handler built in registerHandler. Results go
 * back to the page as "javascript:appback.*" URLs loaded into the static webView, which static
 * methods also use so that print and push code in other classes can reach the page. A second
 * WebView, wvPay, only runs WeChat H5 pay pages and reports their completion to the main page.
 * Power locks, receivers, the sound pool and the printer are taken in onCreate and released in
 * onDestroy.
 */
package com.velvefen.customer.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.btprint.BlueToothPrintManagerThread;
import com.velvefen.customer.btprint.LingDianPrint;
import com.velvefen.customer.jpush.MyReceiver;
import com.velvefen.customer.jpush.TagAliasOperatorHelper;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.receivers.BatteryReceiver;
import com.velvefen.customer.services.Notifiservice;
import com.velvefen.customer.utils.CommonUtils;
import com.velvefen.customer.utils.Global;
import com.velvefen.customer.utils.HttpGetUtils;
import com.velvefen.customer.utils.ImageDownloadHelper;
import com.velvefen.customer.utils.SharedPreferenceUtil;
import com.velvefen.customer.wxapi.wexinApi;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.zbar.lib.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;

import org.litepal.LitePal;

public class MainX5Activity extends AppCompatActivity {
    /**
     * Static so the static helpers below (callBackJs, getCode, getStypeTrue, getBackExtra) can run
     * page scripts without an instance; it points at the view of the most recently created
     * activity and is destroyed in onDestroy.
     */
    public static WebView webView;
    //支付用的webview
    public WebView wvPay;

    /**
     * Request code shared by all four file chooser callbacks; onActivityResult uses it to tell an
     * upload pick apart from the scanner's request code 200.
     */
    public static final int FILECHOOSER_RESULTCODE = 5173;
    /**
     * Created in registerHandler and set to null in onDestroy, so getHandler returns null once the
     * activity is gone; NetChangeReceiver checks for that before sending.
     */
    private static Handler handler;

    /**
     * Callback from the single-URI openFileChooser overloads. The array callback below comes from
     * onShowFileChooser. Whichever one is set is answered once and then cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    //L版本以上 新增字段
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Regular expressions matched against each finished page's lowercased URL; a match clears the
     * back history so Back cannot return past that page.
     */
    private String[] clearHisUrls;
    private final static String TAG = "WebviewScene";

    /**
     * Action string of the connectivity broadcast that NetChangeReceiver filters on.
     */
    private static final String netAction = "android.net.conn.CONNECTIVITY_CHANGE";
    private PowerManager.WakeLock wakeLock = null; // 设备电源管理器
    private WifiManager.WifiLock wifiLock = null;

    private NetChangeReceiver netChangeReceiver = null;
    private BatteryReceiver mBatteryReceiver;

    private Context mContext;
    /**
     * Updated by NetChangeReceiver; while it is false, every resource request in the main WebView
     * posts message 2015 for a no-network hint.
     */
    private boolean haveNet = true;
    /**
     * Time of the last no-network check that got past the three-second throttle in notNetworkHint.
     */
    private long hintNotNetworkTime = 0;
    //微信开放平台接口
    private static IWXAPI mWxApi;

    private Dialog mdialog;

    private wexinApi mWexinApi;
    private ClipboardManager cmb;
    /**
     * Time of the last hint allowed regardless of foreground state; such hints pass at most once
     * every 600000 ms, that is ten minutes.
     */
    private long hintBGNotNetworkTime = 0;

    private SoundPool soundPool = null;
    /**
     * Stream returned by the latest SoundPool.play, kept so the next play or message 2018 can stop
     * it; soundId is the order sound loaded in registerHandler.
     */
    private int streamId = 0;
    private int soundId = 0;

    private static LingDianPrint mLingDianPrint;
    /**
     * Time of the first Back press on a page with no history, used for the two-second double-press
     * exit.
     */
    private long exitTime = 0;

    /**
     * Set by the first load error in this activity and never reset by the class, so every later
     * error takes the restart path (message 404) instead of the reload path.
     */
    private boolean error = false;

    /**
     * Load state codes sent to the handler: LOAD_ING is posted at each page start and falls to the
     * default case, while LOAD_ERROR triggers the reload logic.
     */
    static final int LOAD_ING = 99;
    static final int LOAD_COMPLETE = 100;
    static final int LOAD_ERROR = 101;
    static final int LOAD_REWORK = 102;

    /**
     * True until the first wx.tenpay.com URL is handled by the script redirect on Android
     * 4.4.3/4.4.4; weixinPay sets it back to true for each new payment.
     */
    boolean firstVisitWXH5PayUrl = true;

    /**
     * Value the page passed to TwodimensionalCodeScan, sent back as the second argument of
     * setCodeScanValue when the scan returns.
     */
    private String jscanShu = "";

    /**
     * Lets other classes post the numbered messages handled in registerHandler; it returns null
     * before onCreate has run and after onDestroy.
     */
    public static Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //申请权限，初始化极光推送
        andPermission();
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // Runs before this session writes any events, so only today's rows remain when logging
        // starts.
        deleteLogs();
        mContext = this;
        // Must come before setWebView and setWebViewPay, because it assigns webView, wvPay and
        // mdialog, which those methods dereference.
        initView();
        mWexinApi = new wexinApi(this);
        mWxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID", false);
        // Builds the Handler and sound pool before the WebViews are set up, since their callbacks
        // and the JS bridge send messages to it as soon as the first page starts.
        registerHandler();
        setWebView();
        setWebViewPay();
        registerNetChangeReceiver();
        registerBatteryReceiver();
        // CookieSyncManager must exist before onPageFinished calls getInstance().sync(); it is
        // created here, on the main thread, before any page can finish.
        CookieSyncManager.createInstance(this);

        // A partial wake lock and a Wi-Fi lock keep the CPU and Wi-Fi running while the screen is
        // off; both are released in onDestroy.
        acquireWakeLock();
        acquireWifiLock();
        // The notification check runs one second after creation. If the version string does not
        // parse, getAndroidOSVersion returns 0 and the check is skipped.
        if (getAndroidOSVersion() >= Build.VERSION_CODES.KITKAT) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isNotificationEnabled(getApplicationContext())) {
                        setNotice();
                    }
                }
            }, 1000);
        }

        // On API 23 and up, asks the user to exempt the app from battery optimization; on older
        // versions it does nothing.
        intoWhiteList();
    }

    private void intoWhiteList() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The system request screen opens only when the app is not yet exempt; an exception
            // from startActivity, such as no activity for the action, is only printed.
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(packageName);

            if (!isIgnoring) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * App启动时执行删除不是今天的日志
     */
    private void deleteLogs() {
        try {
            // Keeps only rows whose date equals CommonUtils.getDate(), the same value onDestroy
            // stores in each LogEvent; any failure is ignored so startup continues.
            LitePal.deleteAll(LogEvent.class, "date != ?", CommonUtils.getDate());
        } catch (Exception e) {

        }
    }

    private void andPermission() {
        // Requests the camera, storage and location groups in one prompt. The result is not
        // awaited, so onCreate continues at once.
        AndPermission.with(this)
                .permission(Permission.Group.CAMERA, Permission.Group.STORAGE, Permission.Group.LOCATION)
                .start();
    }

    /**
     * 获取android版本
     *
     * @return
     */
    private int getAndroidOSVersion() {
        int osVersion = 0;
        try {
            // Parses the string field Build.VERSION.SDK; if it is not a number the method returns
            // 0, which fails the KITKAT check in onCreate.
            osVersion = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {

        }
        return osVersion;
    }

    @SuppressLint("NewApi")
    private boolean isNotificationEnabled(Context context) {

        String CHECK_OP_NO_THROW = "checkOpNoThrow";
        String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;

        Class<?> appOpsClass = null;
        try {
            // Reads the hidden AppOpsManager method checkOpNoThrow(op, uid, package) and the
            // constant OP_POST_NOTIFICATION by reflection, then compares the result with
            // MODE_ALLOWED. Each listed reflection failure is printed and yields false, which
            // makes onCreate show the notification prompt.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int value = (Integer) opPostNotificationValue.get(Integer.class);
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void setNotice() {
        // The Settings button opens this app's details page through goToSet; Cancel only closes
        // the dialog.
        AlertDialog.Builder gps = new AlertDialog.Builder(this);
        gps.setTitle("通知栏未打开");
        gps.setMessage("您需要在系统设置-本应用-通知-勾选允许通知");
        gps.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToSet();
            }
        });
        gps.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        gps.create().show();
    }

    private void goToSet() {
        Intent localIntent = new Intent();
        // NEW_TASK flag, then the application details screen for this package, where the user can
        // turn notifications on.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(localIntent);
    }

    private void acquireWakeLock() {
        // Created and acquired only once. With reference counting off, a single release in
        // releaseWakeLock frees it.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Returns when no upload is pending, so a stray result never reaches an old callback;
            // when both callbacks are set, the array callback is preferred.
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            // A cancelled pick or a missing intent gives a null result, which the legacy callback
            // still receives so the page's pending request is answered.
            Uri result = (intent == null || resultCode != RESULT_OK) ? null : intent.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                // Cleared after use: each ValueCallback is answered once, and a new chooser call
                // replaces it.
                mUploadMessage = null;
            }
        }

        // Scanner result from CaptureActivity, which was started with request code 200; only
        // RESULT_OK is handled, so a cancelled scan sends nothing to the page.
        if (requestCode == 200 && resultCode == RESULT_OK ){
            String result = intent.getStringExtra("scan_result");
            setScanner(result);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }
        // Stays null unless the pick succeeded, and onReceiveValue(null) tells the page the
        // chooser was dismissed.
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multiple picks arrive in ClipData: with three items, results holds three URIs in
                // pick order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // When a single data string is present, it replaces any ClipData array with a
                // one-element array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    private void registerHandler() {
        // Plays one stream at a time on the music channel; the order sound is loaded once here and
        // replayed by message 2007.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.tfincomingorder, 1);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each case is keyed by the number its senders use. The callback returns false, so
                // Handler.handleMessage, which does nothing by default, also runs.
                switch (msg.what) {
                    case 200341:
                        Toast.makeText(MainX5Activity.this, Global.hintPNClose, Toast.LENGTH_LONG)
                                .show();
                        break;
                    case 200336:
                        Toast.makeText(MainX5Activity.this, "注册监听电话状态失败,请重启应用",
                                Toast.LENGTH_LONG).show();
                        break;
                    // 2015 comes from NetChangeReceiver and from shouldInterceptRequest while
                    // haveNet is false; notNetworkHint throttles the many messages that result.
                    case 2015:
                        notNetworkHint();
                        break;
                    // 20 closes the loading dialog shown in initView.
                    case 20:
                        mdialog.dismiss();
                        break;
                    // Handles the first load error. With no network it only shows a hint. With
                    // network, since error is already true, it clears history and loads the index
                    // URL from the string resource url_index_http.
                    case LOAD_ERROR:
                        if (!HttpGetUtils.isOpenNetwork(MainX5Activity.this)) {
                            notNetworkHint();
                            break;
                        }
                        if (error) {
                            webView.clearHistory();
                            webView.loadUrl((String) getResources().getText(R.string.url_index_http));
                        }
                        break;
                    // 404 is sent on the second and later load errors and restarts the app through
                    // StartActivity.
                    case 404:
                        myDialogShow();
                        break;
                    // 2007 stops the current stream and plays the order sound at full volume, with
                    // priority arg2 and loop count arg1: -1 loops until 2018, 0 plays once, and 2
                    // plays three times.
                    case 2007:
                        soundPool.stop(streamId);
                        streamId = soundPool.play(soundId, 1, 1, msg.arg2, msg.arg1, 1);
                        break;
                    case 2018:
                        soundPool.stop(streamId);
                        break;
                    // 2004 posts a notification built by Notifiservice with title obj[0] and text
                    // obj[1]. It uses the fixed id 2004, so a new one replaces the previous one
                    // and 2017 cancels it.
                    case 2004:
                        String[] notify = (String[]) msg.obj;
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2004,
                                Notifiservice.builder(MainX5Activity.this).setContentTitle(notify[0])
                                        .setContentText(notify[1]).setAutoCancel(true).build());
                        break;
                    case 2017:
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2004);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void myDialogShow() {
        // Starts StartActivity with ismainreset set to true and finishes this activity, so the app
        // comes back through its start screen.
        Intent intent = new Intent(MainX5Activity.this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        this.finish();
    }

    private void notNetworkHint() {
        long curTime = System.currentTimeMillis();

        // Throttle: a check less than 3000 ms after the last one does nothing. In the foreground
        // every check that passes shows a hint. In the background a hint shows only when more than
        // 600000 ms have passed since hintBGNotNetworkTime. Example in the background: a hint at
        // t=0; checks at t=5 s and t=9 min stay silent; a check at t=10 min 1 s shows a hint
        // again.
        if (curTime - hintNotNetworkTime > 2999) {
            boolean hint = false;

            if (!isBackground()) {
                hint = true;
            }

            if (curTime - hintBGNotNetworkTime > 600000) {
                hint = true;
                hintBGNotNetworkTime = curTime;
            }

            hintNotNetworkTime = curTime;
            if (hint) {
                Toast.makeText(MainX5Activity.this, Global.netDisconnectHint, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }


    private void initView() {
        // Starts Notifiservice, which onDestroy stops again.
        Intent intent = new Intent(this, Notifiservice.class);
        startService(intent);

        cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The printer helper is static so printText and the static print callbacks can use it;
        // printInit here pairs with printUninit in onDestroy.
        mLingDianPrint = new LingDianPrint(this);
        mLingDianPrint.printInit();

        // The loading dialog stays up until the page reports progress 40 or 50, finishes, fails,
        // or message 20 arrives; touches outside it do not close it.
        mdialog = new Dialog(this, R.style.loading_dialog);
        mdialog.setContentView(R.layout.mydialog);
        mdialog.setCanceledOnTouchOutside(false);
        mdialog.show();

        webView = (WebView) findViewById(R.id.web_view);

        wvPay = (WebView) findViewById(R.id.wv_pay);

        // While MyReceiver's ringtone is playing, the first touch on the page only stops it and is
        // consumed, so it never reaches the page.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MyReceiver.mRingtone != null && MyReceiver.mRingtone.isPlaying()) {
                    MyReceiver.mRingtone.stop();
                    return true;
                }
                return false;
            }
        });
        try {
            // Reapplies the colour saved by setStatusBarColor. If the stored value does not parse
            // as a colour, parseColor throws, the exception is printed, and the status bar keeps
            // its default.
            StatusBarUtil.setColor(this,Color.parseColor(SharedPreferenceUtil.getString("status_bar_color")), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        CommonUtils.tag("X5", webView.getX5WebViewExtension() + "");
    }

    private void setWebViewPay() {
        WebSettings webSettings = wvPay.getSettings();
        // 设置WebView是否使用预览模式加载界面。
        webSettings.setLoadWithOverviewMode(true);
        // 设置WebView属性，能够执行JavaScript脚本

        webSettings.setJavaScriptEnabled(true);

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(true);
        // Appends the same " /APPBT_ANDROID" marker as the main WebView to the user agent of every
        // request.
        String ua = webSettings.getUserAgentString() + " /APPBT_ANDROID";
        webSettings.setUserAgentString(ua);

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        /**开启https和http混合模式**/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 0 is the platform's MIXED_CONTENT_ALWAYS_ALLOW value, so https pages in this view
            // may load http resources.
            webSettings.setMixedContentMode(0);
        }
        wvPay.setWebViewClient(new WebViewClient() {
            //重写shouldOverrideUrlLoading
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //如果是跳转微信的url
                Log.d("Url",url);
                if (url.startsWith("weixin://")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        Toast.makeText(MainX5Activity.this, "该手机没有安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else if(url.contains("wx.tenpay.com")) {
                    //安卓4.4.3和4.4.4上通过页面脚本跳转，其余版本直接带Referer请求头加载
                    //获取入口地址
                    String referer = "https://checkout.example";
                    // On 4.4.3 and 4.4.4, the first tenpay URL is loaded through a small page
                    // whose base URL is the referer, so its script redirect carries that origin.
                    // When the same kind of URL arrives again, the flag is false and the code
                    // falls through to return false, so the WebView loads it normally.
                    if(Build.VERSION.RELEASE.equals("4.4.3") || Build.VERSION.RELEASE.equals("4.4.4")){
                        if(firstVisitWXH5PayUrl){
                            String html = "<script>window.location.href=\""+url+"&redirect_url="+referer+"\";</script>";
                            view.loadDataWithBaseURL(referer, html, "text/html", "utf-8", null);
                            firstVisitWXH5PayUrl = false;
                            return false;
                        }
                    }else{
                        // On other versions the URL is reloaded as url + "&redirect_url=" +
                        // referer with an explicit Referer header, and returning true drops the
                        // original navigation.
                        HashMap<String, String> extraHeaders = new HashMap<>(1);
                        extraHeaders.put("Referer", referer);
                        view.loadUrl(url+"&redirect_url="+referer,extraHeaders);
                        return true;
                    }
                } else if("https://checkout.example/".equals(url)) {
                    weixinPayResult();
                    return true;
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The newer request-based callback delegates to the string version, so both paths
                // apply the same rules.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Switches the pay view to a hardware layer after each finished page.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) {
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // 证书校验失败时停止加载
                handler.cancel();
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setWebView() {
        /**WebView 由于安全原因，5.0及以上版本，google默认不允许http和https内容混用。
         * 如果要混用，需要用到WebSettings的setMixedContentMode方法。
         * MIXED_CONTENT_NEVER_ALLOW 不允许混用
         * MIXED_CONTENT_COMPATIBILITY_MODE 兼容模式，不确定的、又或者说 WebKit 认为的 passive，部分允许混用的时候（video, audio, img），会允许在https中加载http内容。active情况仍不允许
         * MIXED_CONTENT_ALWAYS_ALLOW 和浏览器行为相同，会允许https页面加载http内容**/


        webView.setFadingEdgeLength(0);
        WebSettings wbs = webView.getSettings();

        wbs.setJavaScriptEnabled(true);
        wbs.setJavaScriptCanOpenWindowsAutomatically(true);


        wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wbs.setDatabaseEnabled(true);
        wbs.setTextSize(WebSettings.TextSize.NORMAL);

        // The geolocation permission database lives in the app-private "database" directory.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        wbs.setGeolocationDatabasePath(dir);
        wbs.setAppCacheEnabled(true);
        // LOAD_NO_CACHE sends every load to the network, even though the app cache is enabled.
        wbs.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wbs.setAllowFileAccess(true);
        wbs.setDomStorageEnabled(true);
        wbs.setGeolocationEnabled(true);
        wbs.setDefaultTextEncodingName("UTF-8");
        wbs.setSaveFormData(false);
        String ua = wbs.getUserAgentString() + " /APPBT_ANDROID";
        wbs.setUserAgentString(ua);
        wbs.setSupportZoom(false);

        wbs.setBuiltInZoomControls(true);//支持缩放

        /**开启https和http混合模式**/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Same mode 0 as in the pay view, the always-allow mode described in the comment
            // above.
            wbs.setMixedContentMode(0);
        }

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalFadingEdgeEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Exposes WebAppInterface to page scripts as window.lingdian; only methods annotated with
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(new WebAppInterface(this), "lingdian");

        webView.loadUrl((String) getResources().getText(R.string.url_index));
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress is compared for exact equality, so the dialog closes here only if 40 or
                // 50 is reported; otherwise onPageFinished and onReceivedError close it.
                if (newProgress == 40) {

                    mdialog.dismiss();

                }

                if (newProgress == 50) {
                    mdialog.dismiss();

                }
                super.onProgressChanged(view, newProgress);
            }

            // Legacy chooser signatures called by older WebView cores. Each one saves the
            // single-URI callback and opens a chooser for any file type under
            // FILECHOOSER_RESULTCODE.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Chooser"),
                        FILECHOOSER_RESULTCODE);

            }

            public void openFileChooser(ValueCallback uploadMsg,
                                        String acceptType) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);


            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");

                startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            // Newer entry point: it saves the array callback and returns true, which commits this
            // code to answering it in onActivityResultAboveL.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
                return true;
            }

            // 获取一个值
            public ValueCallback<Uri> getValueCallback() {
                return mUploadMessage;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                // Replaces the page's alert with a native dialog titled Global.appName. Returning
                // true means this code must end the JsResult: OK does so with confirm, and Back or
                // dismissal does so with cancel, so the page script can continue.
                AlertDialog.Builder builder = new AlertDialog.Builder(view
                        .getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName).setMessage(message)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                        dialog.dismiss();
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.mipmap.ic_launcher);
                AlertDialog dialog = builder.create();

                dialog.show();
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view
                        .getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(Global.appName).setMessage(message)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                        dialog.dismiss();
                                    }
                                }).setNeutralButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.mipmap.ic_launcher);
                AlertDialog dialog = builder.create();

                dialog.show();
                return true;
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap bitmap) {
                super.onReceivedIcon(webView, bitmap);
            }


            @Override
            public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback callback) {
                // Grants location to every requesting origin without asking; retain=false keeps
                // the grant from being stored, so this callback runs again next time.
                callback.invoke(s, true,  false);
                super.onGeolocationPermissionsShowPrompt(s, callback);

            }

        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if ((!haveNet)) {
                    handler.sendEmptyMessage(2015);
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // LOAD_ING has no case in the handler and is ignored.
                handler.sendEmptyMessage(LOAD_ING);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                CommonUtils.tag("shouldOverrideUrlLoading", url);
                boolean result = false;
                // tel: opens the dialer with the number filled in and returns true so the page
                // does not navigate; if no dialer exists, the exception is swallowed.
                if (url.startsWith("tel:")) {
                    try {
                        result = true;
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else if (url.startsWith("sms:")) {
                    try {
                        result = false;
                        Intent intentMessage = new Intent(Intent.ACTION_VIEW);
                        // sms: URLs are split by hand: "sms:12345?body=hi" gives tel "12345" and
                        // body "hi", sent as smsto:12345 with the sms_body extra. Without "body",
                        // everything after the colon is the number. Any parsing or start failure
                        // is swallowed, and result stays false.
                        if (url.contains("body")) {
                            String tel = url.substring(url.indexOf(":") + 1, url.indexOf("?"));
                            String body = url.substring(url.indexOf("=") + 1);
                            intentMessage.setData(Uri.parse("smsto:" + tel));
                            intentMessage.putExtra("sms_body", body);
                        } else {
                            String tel = url.substring(url.indexOf(":") + 1);
                            intentMessage.setData(Uri.parse("smsto:" + tel));
                        }
                        startActivity(intentMessage);
                    } catch (Exception e) {
                    }
                }
                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page closes the loading dialog and flushes cookies to storage
                // before the history rules are applied.
                mdialog.dismiss();
                // 同步cookie
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);

                if (clearHisUrls != null) {
                    for (String url2 : clearHisUrls) {
                        // String.matches requires the whole lowercased URL to match the pattern;
                        // the first match clears history and ends the loop.
                        if (url.toLowerCase().matches(url2)) {
                            webView.clearHistory();
                            break;
                        }
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On the first error the view is stopped and blanked, and LOAD_ERROR is posted,
                // which reloads the index when the device is online. Any later error posts 404,
                // which restarts through StartActivity. Both paths close the loading dialog.
                if (!error) {
                    error = true;

                    view.stopLoading();
                    view.clearView();

                    handler.sendEmptyMessage(LOAD_ERROR);
                } else {
                    view.stopLoading();
                    view.clearView();
                    handler.sendEmptyMessage(404);
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
                mdialog.dismiss();
            }
        });

    }


    /**
     * Lets other code install the single-URI upload callback that onActivityResult answers.
     */
    public void setUploadMessage(ValueCallback uploadMessage) {
        mUploadMessage = uploadMessage;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back walks the page history first, and starts the exit gesture only when there is no
        // history. Example: a press at t=0 shows the toast; a press at t=1.5 s finishes the
        // activity; a press at t=2.5 s would instead show the toast again and restart the window.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            //webView模拟返回事件,实现在webView页面跳转时的返回事件
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序",
                            Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    finish();
                    return super.onKeyDown(keyCode, event);
                }
            }
            //代表事件处理完毕
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Keeps haveNet in step with connectivity broadcasts and posts 2015 when the network is lost,
     * checking handler because it is null after onDestroy.
     */
    private class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(netAction)) {
                if (!HttpGetUtils.isOpenNetwork(MainX5Activity.this)) {
                    haveNet = false;
                    if (handler != null) {
                        handler.sendEmptyMessage(2015);
                    }
                } else {
                    haveNet = true;
                }
            }
        }
    }

    private void registerNetChangeReceiver() {
        // Guarded so that a second call does not register twice; unregistering clears the field so
        // the pair can run again.
        if (netChangeReceiver == null) {
            netChangeReceiver = new NetChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(netAction);
            registerReceiver(netChangeReceiver, filter);
        }
    }

    private void unregisterNetChangeReceiver() {
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
            netChangeReceiver = null;
        }
    }

    private void registerBatteryReceiver() {
        // Battery broadcasts are sticky, so registering also delivers the current state at once.
        mBatteryReceiver = new BatteryReceiver();
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBatteryReceiver() {
        if (mBatteryReceiver != null) {
            unregisterReceiver(mBatteryReceiver);
        }
    }

    /**
     * Returns true when this app's process is listed with an importance other than foreground, or
     * when the lookup throws, for example on a null process list. An app that is missing from the
     * list counts as foreground.
     */
    public boolean isBackground() {
        boolean res;
        try {
            res = false;
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())
                        && appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {// 说明后台运行
                    res = true;
                }
            }
        } catch (Exception e) {
            res = true;
        }
        return res;
    }

    // 释放设备电源锁
    private void releaseWakeLock() {
        // Releases only when the lock is held; the field is then cleared, so a later
        // acquireWakeLock would create a new lock.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void acquireWifiLock() {

        // The lock is created on the first call but acquired only if Wi-Fi is available at that
        // moment; acquireWifiLock runs only from onCreate.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(this.getClass().getCanonicalName()
                    + "wifiLock");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
            }
        }
        if (isConnectWifi() && wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }


    private boolean isConnectWifi() {
        ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports whether the Wi-Fi network is available, not whether it is connected; returns
        // false when the device has no Wi-Fi entry.
        NetworkInfo mWiFiNetworkInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo != null) {
            return mWiFiNetworkInfo.isAvailable();
        }
        return false;
    }

    // 释放WiFi锁
    private void releaseWifiLock() {
        // A lock that was created but never acquired stays assigned here.
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //记录退出日志
        LogEvent logEvent = new LogEvent();
        // Writes a session-end LogEvent with device, battery, app and user data. Its date matches
        // the filter deleteLogs uses, so it is kept until a launch on another day.
        logEvent.setDeviceId(CommonUtils.getDeviceId());
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(MyApplication.batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(MyApplication.userTel);
        logEvent.setTopics(MyApplication.topics);
        logEvent.setEvent("MainX5Activity onDestroy");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        logEvent.save();

        // Teardown follows setup: web view, service, receivers, handler, sound pool, printer, then
        // the power locks.
        webView.removeAllViews();
        webView.destroy();
        stopService(new Intent(MainX5Activity.this, Notifiservice.class));
        unregisterNetChangeReceiver();
        unregisterBatteryReceiver();
        // Nulling the static handler makes getHandler return null to other classes from here on.
        handler = null;
        soundPool.release();
        mLingDianPrint.printUninit();
        releaseWakeLock();
        releaseWifiLock();
    }

    /**
     * @param isPrint   打印或取消打印状态
     * @param printFrom 0=BODY-H5，1=云端
     */

    public static void getStypeTrue(boolean isPrint, int printFrom) {
        // Reports a print outcome for the static orderId. printFrom 0 runs appback.getPrintInfo in
        // the page, with isPrint formatted as "true" or "false". printFrom 1 posts the order id to
        // the server with state "2" when printed and "3" otherwise, and ignores the reply. Any
        // other value, such as the 2 used for cancel slips, does nothing.
        switch (printFrom) {
            case 0:
                String jsScrip = String.format("javascript:appback.getPrintInfo('%s','%b')", orderId, isPrint);
                webView.loadUrl(jsScrip);
                break;
            case 1:
                OkHttpUtils.post()
                        .url("https://orders.example/index/orderPrint/printerBack")
                        .addParams("order_id", orderId)
                        .addParams("state", isPrint ? "2" : "3")
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                            }

                            @Override
                            public void onResponse(String response, int id) {
                            }
                        });
                break;
        }
    }

    public static void callBackJs(String number) {
        // Passes the number to the page's handlePushNotify inside single quotes.
        String jsScrip = String.format("javascript:appback.handlePushNotify('%s')", number);
        webView.loadUrl(jsScrip);
    }

    private void setScanner(String scanner) {
        // The scanned text is escaped before it is placed in quotes: a scan of It's becomes It\'s,
        // so the quoted JS argument stays intact.
        String jsScrip = String.format("javascript:appback.setCodeScanValue('%s','%s')", escapeJs(scanner), jscanShu);
        webView.loadUrl(jsScrip);
        Log.d("MainX5Activity",scanner+"/"+jscanShu);
    }

    // 转义放入JS单引号字符串中的内容
    private static String escapeJs(String value) {
        // Null is returned unchanged, and String.format then prints it as "null". Backslashes are
        // doubled first so the escapes added afterwards are not doubled again. Then quotes,
        // newlines and carriage returns become \', \n and \r.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Object published to page scripts as "lingdian". Bridge calls do not arrive on the UI thread,
     * so methods that touch views post through runOnUiThread or through the handler.
     */
    public class WebAppInterface {
        /**
         * Shadows the activity's mContext; here both refer to this activity.
         */
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void weixinPay(String url) {
            // Resets the 4.4.3/4.4.4 redirect flag so each new payment gets one script redirect,
            // then loads the pay URL in wvPay on the UI thread.
            firstVisitWXH5PayUrl = true;
            CommonUtils.tag("weixinPay",url);
            MainX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wvPay.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void weiXinLogin() {
            CommonUtils.tag("weiXinLogin","weiXinLogin");
            mWexinApi.login();
        }

        @JavascriptInterface
        public boolean isWeiXinAppInstalled() {
            CommonUtils.tag("isWeiXinAppInstalled","isWeiXinAppInstalled");
            return mWexinApi.isHavaWeiXin();
        }

        @JavascriptInterface
        public String currentConnectedBTPrinter() {
            // Returns an empty string when no printer is connected or no thread instance exists,
            // so JavaScript gets "" rather than null.
            String deviceName = "";
            if (BlueToothPrintManagerThread.isConnected()) {
                BlueToothPrintManagerThread tempThread = BlueToothPrintManagerThread.getInstance();

                if (tempThread != null) {
                    deviceName = tempThread.getConnectedDeviceName();
                }
            }

            return deviceName;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void playSound() {
            // The no-argument form plays the order sound with times -1, which loops until
            // stopSound is called.
            playSound(null, -1);
        }

        @JavascriptInterface
        public void playSound(String soundUrl, int times) {
            Message msg = Message.obtain();
            msg.what = 2007;
            // times is the total number of plays, while SoundPool's loop count is the repeats
            // after the first play: times 3 becomes arg1 2, and 0 or less becomes -1 for endless
            // looping. arg2 5 is the stream priority.
            if (times <= 0) {
                msg.arg1 = -1;
            } else {
                msg.arg1 = times - 1;
            }
            msg.arg2 = 5;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void stopSound() {
            handler.sendEmptyMessage(2018);
        }

        @JavascriptInterface
        public void sendNotify(String PMessageTitle, String PMessageContent, String PSoundUrl,
                               long PVibrateTime, boolean PNeedSustained) {
            Message msg = Message.obtain();
            msg.what = 2004;
            // Title and text travel as a two-element array in obj, which case 2004 reads as
            // indices 0 and 1.
            msg.obj = new String[]{PMessageTitle, PMessageContent};
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void cancelNotify() {
            handler.sendEmptyMessage(2017);
        }

        @JavascriptInterface
        public boolean isBGRun() {
            // Same check that notNetworkHint uses, exposed to the page.
            return isBackground();
        }

        @JavascriptInterface
        public void printText(String str, String id) {
            Log.e("dayincontent",str);
            // Null text is ignored. Otherwise orderId is set on the UI thread just before
            // printing, with printFrom 0, so getStypeTrue later answers the page instead of the
            // server.
            if (str != null) {
                MainX5Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        orderId = id;
                        mLingDianPrint.sendPrintData(str,0);
                    }
                });
            }
        }

        @JavascriptInterface
        public void startBa() {
            MainX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLingDianPrint.startBTPrinterActivity();
                }
            });
        }

        @JavascriptInterface
        public String oemCode() {
            // Reads the oem string resource through the application instance.
            return MyApplication.getInstance().getString(R.string.oem);
        }

        @JavascriptInterface
        public void unsubscribeTopics(String[] topics) {
            CommonUtils.tag("Topics","unsubscribeTopics");
            // Sequence 100 with action 4 and no tags is passed to TagAliasOperatorHelper.
            // Afterwards every saved preference is cleared, including topics, userTel and the
            // status bar colour.
            int sequence = 100;

            TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
            tagAliasBean.action = 4;
            tagAliasBean.isAliasAction = false;
            TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getInstance(), sequence, tagAliasBean);
            SharedPreferenceUtil.clear();
        }

        @JavascriptInterface
        public void subscribeTopics(String[] topics, String userTel) {
            CommonUtils.tag("Topics","subscribeTopics");
            if (topics != null) {
                // Topics are stored in Arrays.toString form, so ["a","b"] is saved as "[a, b]";
                // the same text goes to MyApplication.topics for LogEvent. Duplicates collapse in
                // the set that is sent with action 2.
                SharedPreferenceUtil.putString("topics", Arrays.toString(topics));
                MyApplication.topics = Arrays.toString(topics);
                SharedPreferenceUtil.putString("userTel",userTel);
                MyApplication.userTel = userTel;

                Set<String> temp = new HashSet<>();
                Collections.addAll(temp, topics);
                CommonUtils.tag("Topics", String.valueOf(temp));
                int sequence = 100;//标记

                TagAliasOperatorHelper.TagAliasBean tagAliasBean = new TagAliasOperatorHelper.TagAliasBean();
                tagAliasBean.action = 2;
                tagAliasBean.tags = temp;
                tagAliasBean.isAliasAction = false;
                TagAliasOperatorHelper.getInstance().handleAction(MyApplication.getInstance(), sequence, tagAliasBean);
            }
        }

        @JavascriptInterface
        public void cutText(String jihuoma) {
            // Uses the older text ClipboardManager; the toast appears only if the clipboard then
            // reports that it holds text.
            cmb.setText(jihuoma);
            if (cmb.hasText()) {
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
            }
        }


        @JavascriptInterface
        public void presentPushSettingVC(String[] topics) {
            Intent intent = new Intent(MainX5Activity.this, PushSettingActivity.class);
            // Hands the topics array to PushSettingActivity as the "topics" extra.
            intent.putExtra("topics", topics);
            startActivity(intent);
        }

        @JavascriptInterface
        public void TwodimensionalCodeScan(String js) {
            // Saves the page's value before launching, because the result arrives later in
            // onActivityResult under request code 200 and is paired with this value there.
            jscanShu=js;
            Intent intent  =new Intent(MainX5Activity.this, CaptureActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivityForResult(intent, 200);
        }

        @JavascriptInterface
        public void tuneUpBrowser(String url) {
            if (url != null) {
                // Opens the URL in whatever app handles ACTION_VIEW, outside the WebView; a null
                // URL is ignored.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }


        @JavascriptInterface
        public void imageDownload(String imageUrl){
            Log.d("MainX5Activity",imageUrl);
            new ImageDownloadHelper(mContext,imageUrl).startDownload();
        }

        @JavascriptInterface
        public void setStatusBarColor(String color){
            MainX5Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The colour is saved before it is parsed, so initView reapplies it on the
                        // next launch. parseColor accepts forms such as #RRGGBB or #AARRGGBB, and
                        // a bad value only prints the exception.
                        SharedPreferenceUtil.putString("status_bar_color", color);
                        StatusBarUtil.setColor(MainX5Activity.this,Color.parseColor(color), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void shareToWX(String url, String title, String desc, String imgUrl, int scene) {
            Log.d("shareToWX", url + "\t" + title + "\t" + desc + "\t" + imgUrl + "\t" + String.valueOf(scene));
            // Runs on a new thread because getBitmap downloads the thumbnail over the network; the
            // message links to url, and scene is passed straight into the WeChat request.
            new Thread(() -> {
                Bitmap bitmap = getBitmap(imgUrl);
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = desc;
                msg.setThumbImage(bitmap);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "wxShare";
                req.message = msg;
                req.scene = scene;
                mWxApi.sendReq(req);
            }).start();
        }

    }


    //获取后台传来的小票信息
    public static void getOrderPrintInfo(String orderId) {
        // Fetches receipt markup for a pushed order; only response code 1000 leads to printing,
        // with printFrom 1, so getStypeTrue later posts the outcome back to the server. Network
        // errors are logged, and a body that is not valid JSON is printed and dropped.
        OkHttpUtils.get()
                .url("https://orders.example/index/OrderPrint/getBluePrinterHtml")
                .addParams("order_id", orderId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.tag("jiguang", "网络异常");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject res = JSON.parseObject(response);
                            if (res.getIntValue("code") == 1000) {
                                printText(res.getString("data"), orderId, 1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public static void getCode(String code) {
        CommonUtils.tag("wxback", "wxback");
        CommonUtils.tag("wxback", code);
        // Hands the code to the page's appback.wxback inside single quotes.
        String jsScrip = String.format("javascript:appback.wxback('%s')", code);
        webView.loadUrl(jsScrip);
    }

    /**
     * 微信支付结果回调
     */
    public void weixinPayResult(){
        // Called when wvPay reaches the return URL; it notifies the main page, not wvPay, that the
        // pay flow has come back.
        String jsScrip = "javascript:appback.weixinPayResult()";
        webView.loadUrl(jsScrip);
    }

    //调用后台取消小票打印信息
    public static void getOrderCancelPrintInfo(String orderId) {
        // Same flow as getOrderPrintInfo for a cancel slip, printed with printFrom 2.
        CommonUtils.tag("JPUSH_CANCEL_PRINT", "getOrderCancelPrintInfo");
        OkHttpUtils.get()
                .url("https://orders.example/index/OrderPrint/getCancelBluetoothPrinterHtml")
                .addParams("order_id", orderId)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        CommonUtils.tag("jiguang","网络异常");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject res = JSON.parseObject(response);
                            if (res.getIntValue("code") == 1000) {
                                printText(res.getString("data"), orderId, 2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Order id of the most recent print job: printText sets it just before sending, and
     * getStypeTrue reads it later. A newer job overwrites it.
     */
    public static String orderId;

    /**
     * Static entry point for push-driven printing; null text is ignored, and mLingDianPrint must
     * already have been set by initView.
     */
    public static void printText(String str,final String id,int printFrom) {
        if (str != null) {
            orderId = id;
            mLingDianPrint.sendPrintData(str, printFrom);
        }
    }

    public void pressBack() {
        String jsScrip = "javascript:appback.pressBack()";//控制webview返回
        webView.loadUrl(jsScrip);
    }

    public static void getBackExtra(String extra) {
        // Delivers an extra string to appback.getBackExtra inside single quotes.
        String jsScrip = String.format("javascript:appback.getBackExtra('%s')", extra);
        webView.loadUrl(jsScrip);
    }

    /**
     * 下载网络图片
     * @param imgUrl
     * @return
     */
    public  Bitmap getBitmap(String imgUrl) {
        // Returns null when the URL is malformed, the connection fails or the data is not an
        // image.
        URL url;
        Bitmap bm = null;
        try{
            url = new URL(imgUrl);
            URLConnection conn = url.openConnection();
            HttpURLConnection http = (HttpURLConnection) conn;
            // getContentLength returns -1 when the length is unknown, and the buffer then uses
            // 8192 bytes; a 20000-byte image gets a 20000-byte buffer.
            int length = http.getContentLength();

            conn.connect();
            // 获得图像的字符流
            try (InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is, length > 0 ? length : 8192)) {// 没有长度时用默认缓冲
                bm = BitmapFactory.decodeStream(bis);
            }// 关闭流
        }catch(Exception e){
            e.printStackTrace();
        }
        return bm;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the X5 extension on every resume, as initView does at creation.
        CommonUtils.tag("X5", webView.getX5WebViewExtension() + "");
    }
}
