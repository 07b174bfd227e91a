/*
 * Queues raw print bytes, with the caller's printFrom in arg1, as a cPrintData message on the
 * Bluetooth print thread.
 */
package com.velvefen.customer.btprint;

import android.os.Message;

/**
 * 向蓝牙打印机发送ESC/POS原始数据
 */
public class BTPrinterCommunication {

	public void sendPrintData(byte[] data, int printFrom) {
		Message msg = Message.obtain();
		msg.what = LingDianPrintConstant.cPrintData;
		msg.arg1 = printFrom;
		msg.obj = data;
		BlueToothPrintManagerThread.getInstance().sendMsg(msg);
	}
}
