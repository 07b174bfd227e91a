/*
 * Drives MainNoX5Activity through its lifecycle under Robolectric and checks what the host does
 * around the order page's web view. Covered are the first URL loaded, start-up side effects,
 * battery and connectivity broadcasts, and the load-error fallback. The tests also cover back-key
 * handling, tel and sms links, the file chooser, JavaScript dialogs and geolocation prompts. setUp
 * only builds the controller, so a test can prepare data before open runs the lifecycle. tearDown
 * destroys the activity unless the test already did.
 */
package com.velvefen.customer;

import static com.velvefen.customer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.view.*;
import android.webkit.*;
import com.velvefen.customer.activities.*;
import com.velvefen.customer.app.*;
import com.velvefen.customer.model.*;
import com.velvefen.customer.services.*;
import com.velvefen.customer.utils.*;
import java.time.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainNoX5Activity> controller;
    private MainNoX5Activity main;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainNoX5Activity.class);
    }

    /**
     * Kept separate from setUp so a test can seed the database or system state before the activity
     * starts.
     */
    private void open() {
        main = controller.setup().get();
    }

    @After
    public void tearDown() {
        // Skips activities a test has already destroyed itself.
        if (!main.isDestroyed()) controller.pause().stop().destroy();
    }

    @Test
    public void mainScreenOpensTheOrderPageAndReleasesOnClose() {
        // An old log entry is saved before start-up; the check below shows opening the screen
        // removed it.
        LogEvent old = new LogEvent();
        old.setEvent("yesterday");
        old.setDate("2000-01-01");
        old.save();
        // Setting notification posting to ignored makes the app see notifications as off, which
        // brings up the delayed prompt checked below.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_POST_NOTIFICATION, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        open();

        assertEquals(app.getString(R.string.url_index), lastUrl());
        assertNotNull(shadowOf(page()).getJavascriptInterface("lingdian"));
        assertFalse(events().contains("yesterday"));
        assertEquals(Color.parseColor("#1493FF"), main.getWindow().getStatusBarColor());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Start-up also starts Notifiservice. Building that service on its own confirms it runs in
        // the foreground with an ongoing notification.
        assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notifiservice service = Robolectric.buildService(Notifiservice.class).create().get();
        assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification()).isOngoing());
        List<String> opened = new ArrayList<>();
        // Collects every started action, since the battery-optimisation request need not be first
        // in the queue.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) opened.add(String.valueOf(i.getAction()));
        assertTrue(opened.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));

        // Advancing the looper one second lets the delayed notification dialog appear. Its
        // positive button opens this package's details page in system settings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通知栏未打开", shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.velvefen.customer", settings.getDataString());

        // A level of 85 on a scale of 100 is stored as the string "85%".
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 85).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("85%", MyApplication.batteryLevel);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a connectivity broadcast shows the no-network hint.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Global.netDisconnectHint, ShadowToast.getTextOfLatestToast());

        // Destroying the activity logs an onDestroy event, releases the wake lock and stops
        // Notifiservice.
        controller.pause().stop().destroy();
        assertTrue(events().contains("MainX5Activity onDestroy"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void loadErrorReloadsHttpThenReturnsToStartScreen() {
        open();
        WebViewClient client = shadowOf(page()).getWebViewClient();
        // A load error on the https index makes the page retry the http index. A second error on
        // that URL restarts StartActivity with ismainreset set and finishes this screen.
        client.onReceivedError(page(), -2, "net::ERR", app.getString(R.string.url_index));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.url_index_http), lastUrl());

        client.onReceivedError(page(), -2, "net::ERR", app.getString(R.string.url_index_http));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        while (!StartActivity.class.getName().equals(start.getComponent().getClassName())) start = shadowOf(app).getNextStartedActivity();
        assertTrue(start.getBooleanExtra("ismainreset", false));
        assertTrue(main.isFinishing());
    }

    @Test
    public void backKeyGoesBackInPageThenAsksTwiceToExit() {
        open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // When the page has history, back goes back in it and the key is consumed. Without
        // history, the first press only shows a toast and the second finishes the activity.
        shadowOf(page()).setCanGoBack(true);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        shadowOf(page()).setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void telAndSmsLinksOpenDialerAndMessaging() {
        open();
        WebViewClient client = shadowOf(page()).getWebViewClient();
        // Start-up launches are drained first, so the next started intent is the one the link
        // produced.
        shadowOf(main).getNextStartedActivity();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        assertTrue(client.shouldOverrideUrlLoading(page(), "tel:10086"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // An sms: link with a body query becomes an smsto: URI plus an sms_body extra holding the
        // text.
        client.shouldOverrideUrlLoading(page(), "sms:10086?body=hello");
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }

    @Test
    public void fileChooserDialogsAndGeolocation() {
        open();
        WebChromeClient chrome = shadowOf(page()).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        // The chooser callback receives the result intent's data Uri as a one-item array.
        assertTrue(chrome.onShowFileChooser(page(), value -> chosen[0] = value, null));
        Uri file = Uri.parse("content://files/1");
        shadowOf((Activity) main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, chosen[0]);

        List<String> answers = new ArrayList<>();
        // The alert's OK completes its JsResult with true, which the receiver records as "alert
        // true".
        JsResult alert = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                answers.add("alert " + result.getResult());
            }
        });
        assertTrue(chrome.onJsAlert(page(), "https://orders.example", "已接单", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已接单", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JsResult confirm = new JsResult(null);
        chrome.onJsConfirm(page(), "https://orders.example", "确认取消订单？", confirm);
        // The confirm dialog's neutral button cancels its JsResult instead of confirming it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("alert true"), answers);
        assertTrue(shadowOf(confirm).wasCancelled());

        List<String> granted = new ArrayList<>();
        // Geolocation is allowed for the asking origin but not retained.
        chrome.onGeolocationPermissionsShowPrompt("https://orders.example", (origin, allow, retain) -> granted.add(origin + " " + allow + " " + retain));
        assertEquals("https://orders.example true false", granted.get(0));
    }
}
