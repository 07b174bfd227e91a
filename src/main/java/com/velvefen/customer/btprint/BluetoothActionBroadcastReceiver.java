/*
 * Reacts to Bluetooth ACL disconnect broadcasts. It compares the dropped device with the printer
 * address saved in the settings preferences. On a match, while the print thread still reports a
 * connection, it queues a disconnect message to that thread.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/**
 * 蓝牙打印机断开时，标记连接已断开
 */
public class BluetoothActionBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) return;
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		String address = context.getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, Context.MODE_PRIVATE)
				.getString(LingDianPrintConstant.cBTPrinterDeviceAddrees, "");
		// The null check skips intents that carry no device extra. The isConnected check queues
		// nothing when the thread has no open connection.
		if (device != null && device.getAddress().equals(address) && BlueToothPrintManagerThread.isConnected()) {
			Message msg = Message.obtain();
			msg.what = LingDianPrintConstant.cDisconnectBTPrinter;
			BlueToothPrintManagerThread.getInstance().sendMsg(msg);
		}
	}
}
