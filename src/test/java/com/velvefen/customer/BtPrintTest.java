package com.velvefen.customer;

import static com.velvefen.customer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.graphics.*;
import android.os.*;
import android.widget.*;
import com.velvefen.customer.activities.*;
import com.velvefen.customer.btprint.*;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.*;

@RunWith(RobolectricTestRunner.class)
public class BtPrintTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;
    private ActivityController<MainNoX5Activity> main;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("BT-58");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
    }

    @After
    public void tearDown() throws Exception {
        if (main != null) main.pause().stop().destroy();
        BlueToothPrintManagerThread.quitThread();
        waitFor(() -> !BlueToothPrintManagerThread.isConnected());
    }

    private InputStream printerInput() throws IOException {
        return shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    private static byte[] read(InputStream in, int count) throws Exception {
        waitFor(() -> { try { return in.available() >= count; } catch (IOException e) { return false; } });
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    private LingDianBTPrinterManagerActivity printerScreen() {
        return Robolectric.buildActivity(LingDianBTPrinterManagerActivity.class).setup().get();
    }

    private MainX5Activity connectedMain() throws Exception {
        app.getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, 0).edit()
                .putString(LingDianPrintConstant.cBTPrinterDeviceAddrees, ADDRESS).commit();
        main = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        waitFor(BlueToothPrintManagerThread::isConnected);
        return main.get();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void printerScreenSearchesConnectsAndSavesAddress() throws Exception {
        LingDianBTPrinterManagerActivity screen = printerScreen();
        screen.findViewById(R.id.search_btn).performClick();
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) screen.findViewById(R.id.device_list);
        assertEquals(2, list.getCount());
        assertEquals("BT-58\n" + ADDRESS, list.getItemAtPosition(0));

        list.performItemClick(null, 0, 0);
        TextView state = (TextView) screen.findViewById(R.id.state_tv);
        waitFor(() -> state.getText().toString().equals(LingDianPrintConstant.cBTPrinterConnectSuccess + "：BT-58"));
        assertEquals(ADDRESS, app.getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, 0)
                .getString(LingDianPrintConstant.cBTPrinterDeviceAddrees, null));
        assertEquals("BT-58", BlueToothPrintManagerThread.getInstance().getConnectedDeviceName());

        list.performItemClick(null, 1, 1);
        assertEquals(LingDianPrintConstant.cHintConnectedOtherPrinter, dialogMessage());
    }

    @Test
    public void printerScreenConnectFailureBluetoothOffAndNoAdapter() throws Exception {
        printer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        LingDianBTPrinterManagerActivity screen = printerScreen();
        screen.findViewById(R.id.search_btn).performClick();
        ((ListView) screen.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        TextView state = (TextView) screen.findViewById(R.id.state_tv);
        waitFor(() -> state.getText().toString().equals(LingDianPrintConstant.cBTPrinterConnectFail));
        assertFalse(BlueToothPrintManagerThread.isConnected());

        shadowOf(adapter).setEnabled(false);
        screen.findViewById(R.id.search_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("蓝牙未打开，是否打开蓝牙", dialogMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isEnabled());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(LingDianPrintConstant.cHintNotBluetooth, ((TextView) printerScreen().findViewById(R.id.state_tv)).getText().toString());
    }

    @Test
    public void printTextReachesPrinterAndPageHearsResult() throws Exception {
        connectedMain();
        InputStream in = printerInput();
        MainX5Activity.WebAppInterface bridge = (MainX5Activity.WebAppInterface) shadowOf(page()).getJavascriptInterface("lingdian");
        bridge.printText("订单A1\n", "A1");
        assertArrayEquals("订单A1\n".getBytes("GBK"), read(in, 7));
        waitFor(() -> "javascript:appback.getPrintInfo('A1','true')".equals(lastUrl()));

        in.close();
        bridge.printText("订单A2\n", "A2");
        waitFor(() -> "javascript:appback.getPrintInfo('A2','false')".equals(lastUrl()));
        assertFalse(BlueToothPrintManagerThread.isConnected());
    }

    @Test
    public void printWithoutPrinterOrAfterItDropsAsksToConnect() throws Exception {
        MainX5Activity activity = connectedMain();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        waitFor(() -> !BlueToothPrintManagerThread.isConnected());
        MainX5Activity.printText("订单", "A3", 0);
        assertEquals(LingDianPrintConstant.cNotConnectBTPrinter, dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        do next = shadowOf(activity).getNextStartedActivity(); while (next.getComponent() == null || !next.getComponent().getClassName().contains("BTPrinter"));
        assertEquals(LingDianBTPrinterManagerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoAndOrderNumberRasterReachPrinter() throws Exception {
        Bitmap logo = Bitmap.createBitmap(2, 24, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        logo.setPixel(0, 0, Color.BLACK);
        logo.setPixel(1, 23, Color.BLACK);
        byte[] raster = {0x1B, 0x33, 0, 0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0, 0, 0, 0, 1, 10};
        assertArrayEquals(raster, PicFromPrintUtils.draw2PxPoint(logo));

        connectedMain();
        InputStream in = printerInput();
        LingDianPrint print = ReflectionHelpers.getStaticField(MainX5Activity.class, "mLingDianPrint");
        print.sendMessage(logo, "No.8");
        String sent = new String(read(in, 16 + raster.length + 4 + 7 + 4 + 8 + 4), "ISO-8859-1");
        assertTrue(sent.contains(new String(raster, "ISO-8859-1") + "\u001dL\u001f\u0000\u001b@\u001c&\u001ba\u0001No.8\r\n"));

        print.sendMessageUp(logo, "No.9", "零点小店\n桌号12");
        String up = new String(read(in, 200), "GBK");
        assertTrue(up.contains("零点小店") && up.contains("桌号12") && up.contains("No.9"));
    }

    @Test
    public void closingMainScreenDisconnectsAndEndsThread() throws Exception {
        connectedMain();
        BlueToothPrintManagerThread thread = BlueToothPrintManagerThread.getInstance();
        main.pause().stop().destroy();
        main = null;
        waitFor(() -> !thread.isAlive());
        assertFalse(BlueToothPrintManagerThread.isConnected());
        assertNull(ReflectionHelpers.getStaticField(BlueToothPrintManagerThread.class, "mInstance"));
    }
}
