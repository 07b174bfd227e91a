package com.velvefen.customer;

import static com.velvefen.customer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.webkit.*;
import com.tencent.mm.opensdk.modelmsg.*;
import com.velvefen.customer.activities.*;
import com.velvefen.customer.wxapi.*;
import java.util.concurrent.*;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private ActivityController<MainNoX5Activity> controller;
    private MainNoX5Activity main;
    private MainX5Activity.WebAppInterface bridge;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        main = controller.get();
        bridge = (MainX5Activity.WebAppInterface) shadowOf(page()).getJavascriptInterface("lingdian");
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void bridgeReachesTheWeChatSdk() throws Exception {
        assertFalse(bridge.isWeiXinAppInstalled());
        bridge.weiXinLogin();
        MockWebServer server = TestSupport.server(80);
        server.enqueue(new MockResponse().setBody("thumb"));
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
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(pay, "weixin://wap/pay?prepayid=2");
        assertEquals("该手机没有安装微信", ShadowToast.getTextOfLatestToast());

        assertTrue(client.shouldOverrideUrlLoading(pay, "https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=1"));
        assertEquals("https://wx.tenpay.com/cgi-bin/mmpayweb?prepay_id=1&redirect_url=https://checkout.example", shadowOf(pay).getLastLoadedUrl());
        assertEquals("https://checkout.example", shadowOf(pay).getLastAdditionalHttpHeaders().get("Referer"));

        assertTrue(client.shouldOverrideUrlLoading(pay, "https://checkout.example/"));
        assertEquals("javascript:appback.weixinPayResult()", lastUrl());
    }

    @Test
    public void loginReplyPassesCodeToPageAndShareReplyCloses() {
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
        ShadowLooper.idleMainLooper();
    }
}
