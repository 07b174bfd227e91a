/*
 * Drives a Bluetooth receipt printer from an Activity. printInit reads a saved printer address
 * from shared preferences, registers an ACL-disconnect receiver and, if an address exists, asks
 * the BlueToothPrintManagerThread singleton to auto-connect by message. Text jobs reach that
 * thread as messages, while the image-plus-order-number jobs are built here into one raw byte
 * buffer and handed straight to BTPrinterCommunication. Each print method first checks
 * BlueToothPrintManagerThread.isConnected() and otherwise shows a dialog that can open
 * LingDianBTPrinterManagerActivity. printUninit undoes printInit by unregistering the receiver and
 * stopping the thread.
 */
package com.velvefen.customer.btprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class LingDianPrint {
	
	private Activity mContext;
	private BTPrinterCommunication mBtPrinterCommunication;
	/**
	 * Null until printInit registers it and again after printUninit unregisters it; the null check
	 * keeps repeated printInit calls from registering a second receiver.
	 */
	private BluetoothActionBroadcastReceiver mBTActionBroadcastReceiver = null;
	
	public LingDianPrint(Activity context) {
		mContext = context;
		mBtPrinterCommunication = new BTPrinterCommunication();
	}
	
	public void printInit() {
		//查找打印机是否有绑定，若绑定则自动连接绑定打印机
		String address = getBTPrinterDeviceAddress(mContext);
		
		// 注册蓝牙断开广播接收器
		if (mBTActionBroadcastReceiver == null) {
			mBTActionBroadcastReceiver = new BluetoothActionBroadcastReceiver();
			IntentFilter intentFilter1 = new IntentFilter();	
			intentFilter1.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			mContext.registerReceiver(mBTActionBroadcastReceiver, intentFilter1);
		}
		
		// The address is null when no printer was saved, so no auto-connect is sent and the user
		// must connect through the manager page.
		if (address != null) {
			BlueToothPrintManagerThread.getInstance();
			Message msg = Message.obtain();
			msg.what = LingDianPrintConstant.cAutoConnectBTRinter;
			msg.obj = address;
			
			if (BlueToothPrintManagerThread.getInstance() != null) {
				BlueToothPrintManagerThread.getInstance().sendMsg(msg);
			}
		}
	}
	
	public void printUninit() {

		// A disconnect message is queued only while a link is up; the receiver removal and
		// quitThread run either way.
		if (BlueToothPrintManagerThread.isConnected()) {
			BlueToothPrintManagerThread printerCo = BlueToothPrintManagerThread.getInstance();
			if (printerCo != null) {
				Message msg2 = Message.obtain();
				msg2.what = LingDianPrintConstant.cDisconnectBTPrinter;
				printerCo.sendMsg(msg2);
			}
		}
		
		if (mBTActionBroadcastReceiver != null) {
			mContext.unregisterReceiver(mBTActionBroadcastReceiver);
			// Clearing the field lets a later printInit register a fresh receiver.
			mBTActionBroadcastReceiver = null;
		}
		
		BlueToothPrintManagerThread.quitThread();
	}
	
	/**
	 * 打印文本内容
	 * 
	 * @param printData
	 * @param printFrom
	 */
	public void sendPrintData(String printData, int printFrom) {
		if (BlueToothPrintManagerThread.isConnected()) {
			Bundle data = new Bundle();
			data.putString("data", printData);
			
			Message msg = Message.obtain();
			msg.what = LingDianPrintConstant.cPrintData;
			// printFrom travels in arg1 and the text in the Bundle under the key "data"; the
			// message is handed to the manager thread's sendMsg.
			msg.arg1 = printFrom;
			msg.setData(data);
			BlueToothPrintManagerThread.getInstance().sendMsg(msg);
		} else { // 需要连接
			// The positive button dismisses and opens the printer manager activity; the negative
			// button and back only close the dialog.
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setTitle("提示");
			dialog.setMessage(LingDianPrintConstant.cNotConnectBTPrinter);
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startBTPrinterActivity();
				}
			});
			dialog.setNegativeButton("取消", null);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * 打印图片及单号
	 * 
	 * @param bitmap
	 * @param orderDanhao
	 * @throws UnsupportedEncodingException
	 */
	public void sendMessage(Bitmap bitmap,String orderDanhao) throws UnsupportedEncodingException
	{
		if (BlueToothPrintManagerThread.isConnected()) {
			
			//初始化打印机:打印和格式都恢复到默认值的模式，然后重置打印机状态。包括:清除打印缓冲区中的数据；选择标准ASCII字体；取消粗体字方式；字符不下划线；取消倒置打印和顺时旋转90 的显示方式
			byte[] cmd = {0,0,0,0,0,0,0,0, 27, 64, 27, 51, 0,27, 97, 49};
			
			// With a null bitmap nothing is sent at all, even when connected; the order number is
			// never printed on its own.
			if (bitmap != null)
			{
				byte[] topLogoData = PicFromPrintUtils.draw2PxPoint(bitmap);
				byte[] jumpLine = {29, 76, 31, 0};
				// Size is cmd (16) plus image bytes plus one jumpLine (4) plus 128 spare. The
				// spare must absorb the second jumpLine (4), seven command bytes, eight line-end
				// bytes and the GBK order number, so that number must stay within 109 bytes; a
				// 20-byte number leaves 89 zero bytes at the tail.
				int length = cmd.length + topLogoData.length+ jumpLine.length + 128;
				byte[] data = new byte[length];
				int index = 0;
				for (int i = 0; i < cmd.length; ++i) {
					data[index++] = cmd[i];
				}
				
				for (int j = 0; j < topLogoData.length; ++j) {
					data[index++] = topLogoData[j];
				}
				
				for (int j = 0; j < jumpLine.length; ++j) {
					data[index++] = jumpLine[j];
				}
				
				data[index++] = 27;
				data[index++] = 64;
				data[index++] = 28;
				data[index++] = '&';
				
				data[index++] = 27;
				data[index++] = 97;
				data[index++] = 1;
				
				// getBytes("GBK") is the source of the checked UnsupportedEncodingException this
				// method passes on.
				byte[] contentDanhao =orderDanhao.getBytes("GBK");
				for (int j = 0; j < contentDanhao.length; ++j) {
					data[index++] = contentDanhao[j];
				}
				
				data[index++] = 13;
				data[index++] = 10;
				data[index++] = 13;
				data[index++] = 10;
				data[index++] = 13;
				data[index++] = 10;
				data[index++] = 13;
				data[index++] = 10;
				
				for (int j = 0; j < jumpLine.length; ++j) {
					data[index++] = jumpLine[j];
				}
				
				// The whole array, unfilled zero tail included, goes to BTPrinterCommunication
				// directly rather than through the manager thread's queue.
				mBtPrinterCommunication.sendPrintData(data, 0);
			}
		} else { // 需要连接
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
			dialog.setTitle("提示");
			dialog.setMessage(LingDianPrintConstant.cNotConnectBTPrinter);
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					startBTPrinterActivity();
				}
			});
			dialog.setNegativeButton("取消", null);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Like sendMessage, but first writes the two lines of orderMerchant, the second after the
	 * double-size setting, then cmd, the image and the order number. orderMerchant must hold at
	 * least one newline, or the index [1] split throws; a null bitmap again sends nothing.
	 */
	public void sendMessageUp(Bitmap bitmap, String orderDanhao, String orderMerchant) throws UnsupportedEncodingException {
		if (BlueToothPrintManagerThread.isConnected()) {

			String merchantone = orderMerchant.split("\n")[0];
			String merchanttwo = orderMerchant.split("\n")[1];
			Log.e("one",merchantone);
			Log.e("one1",merchanttwo);
			//初始化打印机:打印和格式都恢复到默认值的模式，然后重置打印机状态。包括:清除打印缓冲区中的数据；选择标准ASCII字体；取消粗体字方式；字符不下划线；取消倒置打印和顺时旋转90 的显示方式
			byte[] cmd = {0,0,0,0,0,0,0,0, 27, 64, 27, 51, 0,27, 97, 49};

			if (bitmap != null)
			{
				byte[] topLogoData = PicFromPrintUtils.draw2PxPoint(bitmap);
				byte[] jumpLine = {29, 76, 31, 0};
				// The 1128 spare must cover 33 fixed bytes outside cmd, the image and the first
				// jumpLine, plus both merchant lines and the order number in GBK; for example 40 +
				// 60 + 20 bytes leaves 975 zero bytes at the tail.
				int length = cmd.length + topLogoData.length+ jumpLine.length + 1128;
				byte[] data = new byte[length];
				int index = 0;
				//打印初始化
				data[index++] = 27;
				data[index++] = 64;
				data[index++] = 28;
				data[index++] = '&';

				data[index++] = 27;
				data[index++] = 97;
				data[index++] = 1;
				byte[] contentMerchant =merchantone.getBytes("GBK");
				for (int j = 0; j < contentMerchant.length; ++j) {
					data[index++] = contentMerchant[j];
				}
				data[index++] = 13;
				data[index++] = 10;
				//倍高倍宽
				data[index++] = 0x1d;
				data[index++] = 0x21;
				data[index++] = (byte)0x11;
				byte[] contentMerchant2 =merchanttwo.getBytes("GBK");
				for (int j = 0; j < contentMerchant2.length; ++j) {
					data[index++] = contentMerchant2[j];
				}
				data[index++] = 13;
				data[index++] = 10;
				// Unlike sendMessage, cmd comes after the merchant header, so the header bytes are
				// sent ahead of cmd and the image.
				for (int j = 0; j < cmd.length; ++j) {
					data[index++] = cmd[j];
				}

				for (int j = 0; j < topLogoData.length; ++j) {
					data[index++] = topLogoData[j];
				}

				for (int j = 0; j < jumpLine.length; ++j) {
					data[index++] = jumpLine[j];
				}

				data[index++] = 27;
				data[index++] = 64;
				data[index++] = 28;
				data[index++] = '&';

				data[index++] = 27;
				data[index++] = 97;
				data[index++] = 1;

				byte[] contentDanhao =orderDanhao.getBytes("GBK");
				for (int j = 0; j < contentDanhao.length; ++j) {
					data[index++] = contentDanhao[j];
				}

				data[index++] = 13;
				data[index++] = 10;
				data[index++] = 13;
				data[index++] = 10;
				data[index++] = 13;
				data[index++] = 10;
				data[index++] = 13;
				data[index++] = 10;

				for (int j = 0; j < jumpLine.length; ++j) {
					data[index++] = jumpLine[j];
				}

				mBtPrinterCommunication.sendPrintData(data, 0);
			}
		} else { // 需要连接
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				new AlertDialog.Builder(mContext);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
				dialog.setTitle("提示");
				dialog.setMessage(LingDianPrintConstant.cNotConnectBTPrinter);
				dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startBTPrinterActivity();
					}
				});
				dialog.setNegativeButton("取消", null);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}

		}
	}
	/* 
	把图片压缩成JPEG并转成byte数组 
	@param bitmap 
	@return */  
	public byte[] getBitmapByte(Bitmap bitmap){  
		// Compresses as JPEG at quality 100; an IOException is only printed, and whatever bytes
		// were written are still returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();  
		try {  
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);  
			out.flush();  
			out.close();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		return out.toByteArray();  
	}  
	
	public void openConnectBTPrinterPage() {
		startBTPrinterActivity();
	}
	
	
	private String getBTPrinterDeviceAddress(Context context) {
		SharedPreferences read = context.getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, Context.MODE_PRIVATE);
		// "test" is the default when nothing is stored and is mapped to null below; a stored value
		// that trims to "test" is treated the same way.
		String address = read.getString(LingDianPrintConstant.cBTPrinterDeviceAddrees, "test").trim();
		
		if (address.equals("test"))
			address = null;
		
		return address;
	}
	
	public void startBTPrinterActivity() {
			// Started from the held Activity, so the launch needs no new-task flag.
			Intent tiaozhuan = new Intent(mContext, LingDianBTPrinterManagerActivity.class);
			mContext.startActivity(tiaozhuan);
	}
	
}
