/*
 * Runs Bluetooth printer work on one background HandlerThread singleton, so connect, disconnect
 * and write are done one at a time in queue order. Callers post Messages through sendMsg, and
 * handleMessage dispatches on msg.what to connect, disconnect, quit or print. Connect progress
 * goes back to the Messenger in msg.replyTo. Each print result goes to MainX5Activity.getStypeTrue
 * on the main thread. The socket and stream are used only from handleMessage on this thread.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.app.MyApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 蓝牙打印机管理线程：连接、断开、打印都在此线程中进行
 */
public class BlueToothPrintManagerThread extends HandlerThread implements Handler.Callback {
	private static final String TAG = "BTPrintManagerThread";
	/**
	 * The standard Serial Port Profile UUID, used to open an RFCOMM channel to the printer.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static BlueToothPrintManagerThread mInstance = null;
	/**
	 * Volatile and static so isConnected() called from other threads sees the value last written
	 * here.
	 */
	private static volatile boolean mConnected = false;

	private Handler mHandler;
	private BluetoothSocket mSocket;
	private OutputStream mOutputStream;
	private String mDeviceName = "";

	private BlueToothPrintManagerThread() {
		super(TAG);
	}

	public static synchronized BlueToothPrintManagerThread getInstance() {
		if (mInstance == null) {
			mInstance = new BlueToothPrintManagerThread();
			mInstance.start();
			// start() must precede getLooper(), which waits until the thread's looper exists.
			// Passing this as the callback routes every message to handleMessage on this thread.
			mInstance.mHandler = new Handler(mInstance.getLooper(), mInstance);
		}
		return mInstance;
	}

	public static boolean isConnected() {
		return mConnected;
	}

	public static synchronized void quitThread() {
		if (mInstance != null) {
			// The quit message is queued behind pending work, so earlier prints still run before
			// the socket closes. Clearing mInstance makes the next getInstance() create and start
			// a new thread.
			mInstance.mHandler.sendEmptyMessage(LingDianPrintConstant.cQuitThread);
			mInstance = null;
		}
	}

	public void sendMsg(Message msg) {
		mHandler.sendMessage(msg);
	}

	public String getConnectedDeviceName() {
		return mDeviceName;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// Automatic and manual connects share one path, and msg.obj must hold the device
			// address.
			case LingDianPrintConstant.cAutoConnectBTRinter:
			case LingDianPrintConstant.cConnectBTPrinter:
				connect((String) msg.obj, msg.replyTo);
				break;
			case LingDianPrintConstant.cDisconnectBTPrinter:
				disconnect();
				break;
			case LingDianPrintConstant.cQuitThread:
				disconnect();
				quit();
				break;
			case LingDianPrintConstant.cPrintData:
				// Raw bytes in obj take precedence. Otherwise print() encodes the Bundle string
				// under "data" as GBK.
				print(msg.obj instanceof byte[] ? (byte[]) msg.obj : null, msg.getData().getString("data"), msg.arg1);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Replies through replyTo with cNotBlueToothFunction when there is no adapter and cOpenBT when
	 * Bluetooth is off. Otherwise it sends cTryConnectBTPrinter, then cConnectSuccess,
	 * cConnectFail or cBtExcepton.
	 */
	private void connect(String address, Messenger replyTo) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			reply(replyTo, LingDianPrintConstant.cNotBlueToothFunction);
			return;
		}
		if (!adapter.isEnabled()) {
			reply(replyTo, LingDianPrintConstant.cOpenBT);
			return;
		}
		reply(replyTo, LingDianPrintConstant.cTryConnectBTPrinter);
		// Closes any earlier socket first, so at most one connection is held.
		disconnect();
		try {
			// A malformed address makes getRemoteDevice throw IllegalArgumentException, which the
			// RuntimeException branch reports as cBtExcepton.
			BluetoothDevice device = adapter.getRemoteDevice(address);
			// Discovery in progress slows RFCOMM connects, so it is stopped before connect(),
			// which blocks until it succeeds or throws IOException.
			adapter.cancelDiscovery();
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			mSocket.connect();
			mOutputStream = mSocket.getOutputStream();
			// getName() can return null, and the address then serves as the display name.
			mDeviceName = device.getName() == null ? address : device.getName();
			mConnected = true;
			// The address is persisted only after a successful connect, under
			// cBTPrinterDeviceAddrees in the cLingDianSettingFileName file.
			MyApplication.getInstance().getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, Context.MODE_PRIVATE)
					.edit().putString(LingDianPrintConstant.cBTPrinterDeviceAddrees, address).apply();
			reply(replyTo, LingDianPrintConstant.cConnectSuccess);
		} catch (IOException e) {
			Log.e(TAG, "connect fail: " + e);
			disconnect();
			reply(replyTo, LingDianPrintConstant.cConnectFail);
		} catch (RuntimeException e) {
			Log.e(TAG, "bluetooth exception: " + e);
			disconnect();
			reply(replyTo, LingDianPrintConstant.cBtExcepton);
		}
	}

	private void disconnect() {
		// Fields are reset before the close attempt, so even a failed close leaves the state
		// disconnected. With no socket, only the fields change.
		mConnected = false;
		mDeviceName = "";
		mOutputStream = null;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close socket fail: " + e);
			}
			mSocket = null;
		}
	}

	private void print(byte[] bytes, String data, final int printFrom) {
		boolean ok = false;
		// When not connected nothing is written, and the callback still runs with false.
		if (mConnected) {
			try {
				// An unsupported encoding would throw UnsupportedEncodingException, an
				// IOException, so it is handled like a write failure.
				mOutputStream.write(bytes != null ? bytes : data.getBytes("GBK"));
				mOutputStream.flush();
				ok = true;
			} catch (IOException e) {
				Log.e(TAG, "print fail: " + e);
				// Dropping the connection makes isConnected() false, so later prints report false
				// until a new connect succeeds.
				disconnect();
			}
		}
		// Copied to a final local so the Runnable can capture it, and the result is always
		// reported on the main thread.
		final boolean isPrint = ok;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				MainX5Activity.getStypeTrue(isPrint, printFrom);
			}
		});
	}

	private void reply(Messenger replyTo, int what) {
		// With a null replyTo no reply is sent, and failures to send are only logged.
		if (replyTo != null) {
			try {
				replyTo.send(Message.obtain(null, what));
			} catch (Exception e) {
				Log.e(TAG, "reply fail: " + e);
			}
		}
	}
}
