/*
 * Lets the user find a Bluetooth printer and hand it to the print thread. A search lists bonded
 * devices first and then starts discovery, whose ACTION_FOUND broadcasts add more rows. mDevices
 * and the list adapter are filled in step, so a row's position picks its device. Tapping a row
 * sends a connect message carrying the address to BlueToothPrintManagerThread, along with a
 * Messenger on the main-thread handler. The thread's replies arrive there as state codes, which
 * showState turns into status text or, for cOpenBT, a dialog.
 */
package com.velvefen.customer.btprint;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvefen.customer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙打印机管理：搜索并连接蓝牙打印机
 */
public class LingDianBTPrinterManagerActivity extends AppCompatActivity {
	private BluetoothAdapter mAdapter;
	private TextView mStateText;
	private ArrayAdapter<String> mListAdapter;
	/**
	 * Kept parallel to mListAdapter. Each addDevice appends to both and search clears both, so a
	 * list position indexes the same device here.
	 */
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private Handler mHandler;

	/**
	 * Registered in onCreate and unregistered in onDestroy. With no handler given, it runs on the
	 * main thread, so addDevice never runs concurrently with clicks.
	 */
	private BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bt_printer);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mStateText = (TextView) findViewById(R.id.state_tv);
		ListView deviceList = (ListView) findViewById(R.id.device_list);
		mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		deviceList.setAdapter(mListAdapter);
		// With no adapter the screen only shows a hint. search checks again and returns early, so
		// it never touches a null mAdapter.
		if (mAdapter == null) {
			showState(LingDianPrintConstant.cNotBlueToothFunction);
		} else if (BlueToothPrintManagerThread.isConnected()) {
			showState(LingDianPrintConstant.cConnectSuccess);
		}
		registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		// Set up before any click can call connect, so the Messenger built there wraps this
		// handler. A reply's what field goes straight to showState.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				showState(msg.what);
			}
		};

		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final BluetoothDevice device = mDevices.get(position);
				// If a printer is already connected, the user must confirm before switching.
				// Cancel leaves the current connection as it is.
				if (!BlueToothPrintManagerThread.isConnected()) {
					connect(device);
					return;
				}
				new AlertDialog.Builder(LingDianBTPrinterManagerActivity.this)
						.setMessage(LingDianPrintConstant.cHintConnectedOtherPrinter)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connect(device);
							}
						})
						.setNegativeButton("取消", null)
						.show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops any discovery started by search so it does not outlive this screen.
		unregisterReceiver(mFoundReceiver);
		if (mAdapter != null) {
			mAdapter.cancelDiscovery();
		}
		super.onDestroy();
	}

	// 列出已配对的设备并搜索附近的设备
	private void search() {
		if (mAdapter == null) {
			showState(LingDianPrintConstant.cNotBlueToothFunction);
			return;
		}
		if (!mAdapter.isEnabled()) {
			showState(LingDianPrintConstant.cOpenBT);
			return;
		}
		// Clearing both together keeps positions aligned, so every search rebuilds the list from
		// scratch.
		mDevices.clear();
		mListAdapter.clear();
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			addDevice(device);
		}
		// Discovery results arrive later through mFoundReceiver. A bonded device reported again by
		// discovery is dropped by addDevice's duplicate check.
		mAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		// BluetoothDevice equality compares addresses, so each address is listed once.
		if (device == null || mDevices.contains(device)) return;
		mDevices.add(device);
		// Row text is the name, a newline, then the address, e.g. "BT-58\n00:11:22:33:44:55". A
		// device with no name gets an empty first line.
		mListAdapter.add((device.getName() == null ? "" : device.getName()) + "\n" + device.getAddress());
	}

	private void connect(BluetoothDevice device) {
		Message msg = Message.obtain();
		msg.what = LingDianPrintConstant.cConnectBTPrinter;
		msg.obj = device.getAddress();
		// replyTo lets the print thread answer with state codes that mHandler passes to showState.
		msg.replyTo = new Messenger(mHandler);
		BlueToothPrintManagerThread.getInstance().sendMsg(msg);
	}

	/**
	 * Maps a state code to the status text and ignores codes not listed. cConnectSuccess also
	 * reads the connected device name from the print thread.
	 */
	private void showState(int state) {
		switch (state) {
			case LingDianPrintConstant.cConnectSuccess:
				mStateText.setText(LingDianPrintConstant.cBTPrinterConnectSuccess + "：" + BlueToothPrintManagerThread.getInstance().getConnectedDeviceName());
				break;
			case LingDianPrintConstant.cConnectFail:
				mStateText.setText(LingDianPrintConstant.cBTPrinterConnectFail);
				break;
			case LingDianPrintConstant.cNotBlueToothFunction:
				mStateText.setText(LingDianPrintConstant.cHintNotBluetooth);
				break;
			case LingDianPrintConstant.cNotCanOpenBT:
				mStateText.setText(LingDianPrintConstant.cHintNotCanOpenBT);
				break;
			case LingDianPrintConstant.cBtExcepton:
				mStateText.setText(LingDianPrintConstant.cHintBTException);
				break;
			case LingDianPrintConstant.cTryConnectBTPrinter:
				mStateText.setText(LingDianPrintConstant.cHintConnnecting);
				break;
			case LingDianPrintConstant.cOpenBT:
				new AlertDialog.Builder(this)
						.setMessage("蓝牙未打开，是否打开蓝牙")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// enable() only requests that Bluetooth turn on and does not wait
								// for it. A false return shows the cannot-open hint, and the user
								// must search again once it is on.
								if (!mAdapter.enable()) {
									showState(LingDianPrintConstant.cNotCanOpenBT);
								}
							}
						})
						.setNegativeButton("取消", null)
						.show();
				break;
			default:
				break;
		}
	}
}
