/*
 * Drives the push receiver under Robolectric by broadcasting cn.jpush.android.intent.* intents and
 * checking what follows: log rows read through events(), the sound kept in MyReceiver.mRingtone,
 * the screen started when a notification is opened, and cloud printing over a shadowed Bluetooth
 * socket. The print tests first connect a printer and then serve order text from a local HTTPS
 * MockWebServer on port 443. They check the requests the app sends and the bytes it writes to the
 * printer. tearDown shuts the server, destroys any started screen and waits until the print thread
 * reports disconnected, so the next test starts without a live connection.
 */
package com.velvefen.customer;

import static com.velvefen.customer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.media.*;
import android.net.*;
import android.os.*;
import android.view.*;
import com.velvefen.customer.activities.*;
import com.velvefen.customer.btprint.*;
import com.velvefen.customer.jpush.*;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that start the main screen; tearDown takes it through pause, stop and
     * destroy only when it is non-null.
     */
    private ActivityController<MainNoX5Activity> main;
    /**
     * Stays null unless a print test starts a server, which is why tearDown checks it before
     * calling shutdown.
     */
    private MockWebServer https;

    /** The order sounds as the device's media player would play them. */
    @Before
    public void setUp() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Registers both raw sounds with ShadowMediaPlayer, each 1000 ms long with no preparation
        // delay, under the same android.resource URI form that test 2 later checks against the
        // ringtone URI.
        for (int sound : new int[] {R.raw.tfincomingorder, R.raw.cancel_order}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://com.velvefen.customer/" + sound)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() throws Exception {
        if (https != null) https.shutdown();
        if (main != null) main.pause().stop().destroy();
        // waitFor gives up with "timed out" if the print thread still reports a connection after
        // 500 rounds.
        waitFor(() -> !BlueToothPrintManagerThread.isConnected());
    }

    /**
     * Every call carries the registration id RID1, a connection flag of true and the message id
     * M1, so whichever action is sent finds its extra. Idling the main looper delivers the
     * broadcast and runs what it posts before the caller asserts.
     */
    private void push(String action, String extra) {
        Intent intent = new Intent(action).putExtra("cn.jpush.android.REGISTRATION_ID", "RID1")
                .putExtra("cn.jpush.android.CONNECTION_CHANGE", true).putExtra("cn.jpush.android.MSG_ID", "M1");
        if (extra != null) intent.putExtra("cn.jpush.android.EXTRA", extra);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The order matters. The printer address is saved to the print settings first, then the main
     * screen is started, then the method waits for the print thread to connect. The returned sink
     * holds what the app wrote to the shadow RFCOMM socket, so tests read printed bytes from it.
     */
    private InputStream connectedPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        app.getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, 0).edit()
                .putString(LingDianPrintConstant.cBTPrinterDeviceAddrees, printer.getAddress()).commit();
        main = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        waitFor(BlueToothPrintManagerThread::isConnected);
        return shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    @Test
    public void registrationConnectionAndOpenedAreLoggedAndOpenedShowsMain() {
        // The rows are checked with containsAll, so their order is not tested. Each logged value
        // comes from push's fixed extras, e.g. registration gives
        // "JPushInterface.ACTION_REGISTRATION_ID:\tRID1".
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"event\":\"ORDER_P\"}");
        push("cn.jpush.android.intent.REGISTRATION", null);
        push("cn.jpush.android.intent.CONNECTION", null);
        push("cn.jpush.android.intent.NOTIFICATION_OPENED", null);
        assertTrue(events().containsAll(java.util.List.of("JPushInterface.ACTION_REGISTRATION_ID:\tRID1",
                "JPushInterface.ACTION_CONNECTION_CHANGE:\ttrue", "JPushInterface.ACTION_NOTIFICATION_OPENED",
                "JPushInterface.ACTION_NOTIFICATION_RECEIVED:\tM1")));
        // Opening a notification starts MainNoX5Activity from the application context, so the
        // intent is taken from the application's queue.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainNoX5Activity.class.getName(), opened.getComponent().getClassName());
        // The ORDER_P push at the start leaves a ringtone in MyReceiver.mRingtone; by this point
        // it must not be playing.
        assertFalse(MyReceiver.mRingtone.isPlaying());
    }

    @Test
    public void orderSoundsPlayAndTouchingThePageStopsThem() {
        // The screen must be set up before the touch below, because page() reads the web view
        // through MainX5Activity.webView.
        main = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"event\":\"ORDER_C\"}");
        // ORDER_C selects cancel_order and ORDER_P selects tfincomingorder. The URI ends in "/"
        // plus the resource id, the same form setUp registered.
        assertTrue(MyReceiver.mRingtone.getUri().toString().endsWith("/" + R.raw.cancel_order));
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"event\":\"ORDER_P\"}");
        assertTrue(MyReceiver.mRingtone.getUri().toString().endsWith("/" + R.raw.tfincomingorder));
        assertTrue(MyReceiver.mRingtone.isPlaying());
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (1, 1), with down time and event time both set to now; dispatching it
        // to the page must stop the ringtone.
        page().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(MyReceiver.mRingtone.isPlaying());
    }

    @Test
    public void cloudPrintFetchesPrintsAndReportsBack() throws Exception {
        InputStream printer = connectedPrinter();
        // Port 443 is used because the app's print URL is fixed; TestSupport.server loads the test
        // certificate for that port.
        https = TestSupport.server(443);
        // Two answers are queued in order: the order text with code 1000 for the fetch, then a
        // reply for the report.
        https.enqueue(new MockResponse().setBody("{\"code\":1000,\"data\":\"云订单77\"}"));
        https.enqueue(new MockResponse().setBody("ok"));
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"event\":\"ORDER_P\",\"is_blue_printer\":true,\"order_id\":\"77\"}");
        assertEquals("/index/OrderPrint/getBluePrinterHtml?order_id=77", https.takeRequest(10, TimeUnit.SECONDS).getPath());
        // The report goes out after printing, so the test waits until the server has seen both
        // requests.
        waitFor(() -> https.getRequestCount() == 2);
        RecordedRequest back = https.takeRequest();
        assertEquals("/index/orderPrint/printerBack", back.getPath());
        // state=2 is what a successful print reports for order 77.
        assertEquals("order_id=77&state=2", back.getBody().readUtf8());
        // available() counts only bytes not yet read, so this read drains order 77 and leaves the
        // sink empty for the cancel print.
        byte[] printed = new byte[printer.available()];
        printer.read(printed);
        assertEquals("云订单77", new String(printed, "GBK"));

        // A cancel print gets a single queued answer. The wait below ends when the sink holds
        // exactly the GBK length of "取消单78"; if available() throws, that counts as not ready yet.
        https.enqueue(new MockResponse().setBody("{\"code\":1000,\"data\":\"取消单78\"}"));
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"event\":\"ORDER_C\",\"is_cancel_print\":true,\"order_id\":\"78\"}");
        assertEquals("/index/OrderPrint/getCancelBluetoothPrinterHtml?order_id=78", https.takeRequest(10, TimeUnit.SECONDS).getPath());
        waitFor(() -> { try { return printer.available() == "取消单78".getBytes("GBK").length; } catch (Exception e) { return false; } });

        // Closing the sink makes the next print fail. Five requests are expected: the fetch and
        // report for 77, the fetch for 78, and the fetch and report for 79. Skipping 79's fetch
        // leaves its report, which says state=3.
        printer.close();
        https.enqueue(new MockResponse().setBody("{\"code\":1000,\"data\":\"云订单79\"}"));
        https.enqueue(new MockResponse().setBody("ok"));
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"event\":\"ORDER_P\",\"is_blue_printer\":true,\"order_id\":\"79\"}");
        waitFor(() -> https.getRequestCount() == 5);
        https.takeRequest();
        assertEquals("order_id=79&state=3", https.takeRequest().getBody().readUtf8());
    }

    @Test
    public void cloudPrintErrorsPrintNothing() throws Exception {
        connectedPrinter();
        https = TestSupport.server(443);
        https.enqueue(new MockResponse().setBody("{\"code\":1001,\"data\":\"x\"}"));
        https.enqueue(new MockResponse().setBody("not json"));
        https.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":1000,\"data\":\"x\"}"));
        // A notification with no extra must not make any request; the final count of 3 covers this
        // too.
        push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", null);
        for (int i = 0; i < 3; i++) {
            push("cn.jpush.android.intent.NOTIFICATION_RECEIVED", "{\"event\":\"ORDER_P\",\"is_blue_printer\":true,\"order_id\":\"9\"}");
            https.takeRequest(10, TimeUnit.SECONDS);
        }
        // The sleep and idle give any late report request time to arrive before the count of
        // exactly 3 and the empty 200 ms wait are checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, https.getRequestCount());
        assertNull(https.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void phoneSetUpPromptStoresItsAnswer() {
        MainNoX5Activity activity = Robolectric.buildActivity(MainNoX5Activity.class).setup().get();
        // Drains the screens that setup started, so the next assertion sees only the one opened by
        // the dialog's positive button.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        new PushHelper(activity).showDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("!重要提示", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PhoneSetUpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Answering the prompt stores havesetphone as true in the "keloopcustomer" preferences.
        assertTrue(app.getSharedPreferences("keloopcustomer", Context.MODE_PRIVATE).getBoolean("havesetphone", false));

        PhoneSetUpActivity setUp = Robolectric.buildActivity(PhoneSetUpActivity.class).setup().get();
        setUp.findViewById(R.id.notification_btn).performClick();
        // The notification button opens the app's details settings. The battery button's intent
        // carries the package URI of this app.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(setUp).getNextStartedActivity().getAction());
        setUp.findViewById(R.id.battery_btn).performClick();
        assertEquals("package:com.velvefen.customer", shadowOf(setUp).getNextStartedActivity().getDataString());
        // This screen is not held in main, so tearDown does not destroy it and it is finished
        // here.
        activity.finish();
    }
}
