/*
 * Exercises the JavaScript bridge that MainNoX5Activity registers on its page under the name
 * lingdian, calling its methods directly as page script would. Each test checks the Android-side
 * effects: toasts, clipboard, started activities, preferences, status bar colour, sounds,
 * notifications, push tags, downloads, payment links and WeChat replies. setUp builds a fresh
 * activity and tearDown destroys it, so no test sees another's screen. Calls the app makes back
 * into the page are checked as the javascript: URLs that lastUrl returns.
 */
package com.velvefen.customer;

import static com.velvefen.customer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.os.*;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;
import com.tencent.mm.opensdk.modelmsg.*;
import com.velvefen.customer.activities.*;
import com.velvefen.customer.app.*;
import com.velvefen.customer.btprint.*;
import com.velvefen.customer.utils.*;
import com.velvefen.customer.wxapi.*;
import com.zbar.lib.*;
import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainNoX5Activity> controller;
    private MainNoX5Activity main;
    private MainX5Activity.WebAppInterface bridge;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        main = controller.get();
        // The bridge is taken from the page's registered interfaces, so tests call the same
        // instance the page would.
        bridge = (MainX5Activity.WebAppInterface) shadowOf(page()).getJavascriptInterface("lingdian");
        // Drains the activities started during setup, so each later getNextStartedActivity sees
        // only what the test's own calls launched.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Push tags as stored in the jpush preferences. null means no tag set is saved.
     */
    private Set<String> pushTags() {
        return app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getStringSet("tags", null);
    }

    @Test
    public void pageCalls() {
        bridge.showToast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        bridge.cutText("ABC123");
        assertEquals("ABC123", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // tuneUpBrowser starts an outside activity with the URL as its data.
        bridge.tuneUpBrowser("https://checkout.example/help");
        assertEquals("https://checkout.example/help", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("velvefen", bridge.oemCode());
        assertEquals("", bridge.currentConnectedBTPrinter());
        bridge.setStatusBarColor("#FF0000");
        assertEquals("#FF0000", SharedPreferenceUtil.getString("status_bar_color"));
        // The hex colour is both saved and applied, so "#FF0000" reads back as Color.RED on the
        // window.
        assertEquals(Color.RED, main.getWindow().getStatusBarColor());
        bridge.startBa();
        assertEquals(LingDianBTPrinterManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageDownloadSavesToPicturesOrSaysItFailed() throws Exception {
        // The two queued responses are served in order. The first download gets a body and
        // succeeds; the second gets a 404 and produces the failure toast.
        MockWebServer server = TestSupport.server(80);
        server.enqueue(new MockResponse().setBody("PNG"));
        server.enqueue(new MockResponse().setResponseCode(404));
        bridge.imageDownload("http://orders.example/img/logo.png");
        // The download runs on its own thread, so the test polls for the toast instead of checking
        // at once.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存至"));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // A saved name keeps the URL's last path segment at its end, after a prefix.
        assertTrue(saved[0].getName().endsWith("logo.png"));
        bridge.imageDownload("http://orders.example/img/gone.png");
        waitFor(() -> "图片保存失败".equals(ShadowToast.getTextOfLatestToast()));
        server.shutdown();
    }

    @Test
    public void scanResultGoesBackToThePageEscaped() {
        bridge.TwodimensionalCodeScan("shop");
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner's reply comes back as an activity result. The apostrophe in No.1'2 is
        // escaped as \' so the quoted JavaScript string stays intact. The tag given to the scan
        // call, shop, is echoed as the second argument.
        shadowOf((Activity) main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_result", "No.1'2"));
        assertEquals("javascript:appback.setCodeScanValue('No.1\\'2','shop')", lastUrl());
    }

    @Test
    public void soundAndNotification() {
        bridge.playSound();
        // Idling the main looper runs the work the bridge posted there before the check.
        ShadowLooper.idleMainLooper();
        // soundPool is private, so it is read by reflection to confirm the incoming-order sound
        // was played.
        SoundPool pool = ReflectionHelpers.getField(main, "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.tfincomingorder));
        bridge.stopSound();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted with this title and text is read back from the active list.
        // cancelNotify then leaves none active.
        bridge.sendNotify("新订单", "您有一个新订单", null, 0, false);
        ShadowLooper.idleMainLooper();
        assertEquals("新订单", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle());
        assertEquals("您有一个新订单", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());
        bridge.cancelNotify();
        ShadowLooper.idleMainLooper();
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void topicsSubscribeUnsubscribeAndSettingsScreen() {
        // Subscribing records topics in three places: the topics preference as "[shop1, shop2]",
        // MyApplication.topics, and the push tag set. The phone number goes to
        // MyApplication.userTel.
        bridge.subscribeTopics(new String[] {"shop1", "shop2"}, "13800000000");
        assertEquals("[shop1, shop2]", SharedPreferenceUtil.getString("topics"));
        assertEquals("[shop1, shop2]", MyApplication.topics);
        assertEquals("13800000000", MyApplication.userTel);
        assertEquals(Set.of("shop1", "shop2"), pushTags());

        // The settings screen gets all three topics, and the two currently subscribed start
        // checked.
        bridge.presentPushSettingVC(new String[] {"shop1", "shop2", "shop3"});
        Intent open = shadowOf(main).getNextStartedActivity();
        PushSettingActivity settings = Robolectric.buildActivity(PushSettingActivity.class, open).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.topic_list);
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        assertFalse(list.isItemChecked(2));
        // Checking row 2 adds shop3 and unchecking row 0 drops shop1, leaving shop2 and shop3 in
        // both the tags and MyApplication.topics.
        list.performItemClick(list.getChildAt(2), 2, 2);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Set.of("shop2", "shop3"), pushTags());
        assertEquals("[shop2, shop3]", MyApplication.topics);
        // Unchecking the remaining two rows leaves no topics, after which the stored tag set reads
        // as null.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(null, pushTags());

        bridge.subscribeTopics(new String[] {"shop1"}, "13800000000");
        // Unsubscribing with null clears the tags and sets the topics preference to an empty
        // string.
        bridge.unsubscribeTopics(null);
        assertEquals(null, pushTags());
        assertEquals("", SharedPreferenceUtil.getString("topics"));
    }

    @Test
    public void bridgeReachesTheWeChatSdk() throws Exception {
        // No WeChat app is installed in this environment, so the check reports false. Login is
        // then called anyway.
        assertFalse(bridge.isWeiXinAppInstalled());
        bridge.weiXinLogin();
        MockWebServer server = TestSupport.server(80);
        server.enqueue(new MockResponse().setBody("thumb"));
        // Sharing fetches the thumbnail first. The request path the server records shows the
        // bridge reached that step.
        bridge.shareToWX("https://orders.example/shop/1", "店铺", "欢迎光临", "http://orders.example/thumb.png", 0);
        assertEquals("/thumb.png", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        server.shutdown();
    }

    @Test
    public void h5PayWebViewHandlesWeChatTenpayAndReturn() {
        bridge.weixinPay("https://checkout.example/pay?order=1");
        WebView pay = (WebView) main.wvPay.getView();
        assertEquals("https://checkout.example/pay?order=1", shadowOf(pay).getLastLoadedUrl());
        WebViewClient client = shadowOf(pay).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(main).getNextStartedActivity().getDataString());
        // After checkActivities makes unresolvable intents fail, the same kind of link shows the
        // not-installed toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=2");
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());

        assertTrue(client.shouldOverrideUrlLoading(pay, "https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=1"));
        assertEquals("https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=1&redirect_url=https://checkout.example", shadowOf(pay).getLastLoadedUrl());
        assertEquals("https://checkout.example", shadowOf(pay).getLastAdditionalHttpHeaders().get("Referer"));

        // Landing back on the checkout site tells the page the payment flow ended through
        // appback.weixinPayResult.
        assertTrue(client.shouldOverrideUrlLoading(pay, "https://checkout.example/"));
        assertEquals("javascript:appback.weixinPayResult()", lastUrl());
    }

    @Test
    public void loginReplyPassesCodeToPageAndShareReplyCloses() {
        // WXEntryActivity receives WeChat replies. A wxLogin reply passes its code to the page, as
        // in appback.wxback('CODE42'), and both reply kinds finish the activity.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        SendAuth.Resp login = new SendAuth.Resp();
        login.transaction = "wxLogin";
        login.code = "CODE42";
        entry.onResp(login);
        assertEquals("javascript:appback.wxback('CODE42')", lastUrl());
        assertTrue(entry.isFinishing());

        WXEntryActivity share = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.transaction = "wxShare";
        share.onResp(shared);
        assertTrue(share.isFinishing());
        // Runs any work the replies posted to the main looper before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
