/*
 * Holds the preference file name and key under which the chosen printer's address is kept, the
 * Chinese texts shown to the user, and the integer codes placed in Message.what for messages to
 * the printer manager thread.
 */
package com.velvefen.customer.btprint;

/**
 * 蓝牙打印相关常量
 *
 */
public class LingDianPrintConstant {
	
	// 常量
	public static final String cLingDianSettingFileName = "lingdiansettingfile";
	/**
	 * LingDianPrint reads this key from the cLingDianSettingFileName preferences in private mode,
	 * and maps the missing-entry default to a null address.
	 */
	public static final String cBTPrinterDeviceAddrees = "lingdianbtprinteraddress";
	
	// 一些消息
		// 蓝牙打印机连接状态内容
	public static String cBTPrinterConnectSuccess = "蓝牙打印机连接成功";
	public static String cBTPrinterConnectFail = "蓝牙打印机连接失败。\n解决方法：\n方法一:点击 搜索并连接蓝牙打印机 按钮，然后连接搜索到的蓝牙打印机\n方法二：若方法一无效，请重启 蓝牙打印机  \n方法三：若方法一、二无效，请重启 蓝牙打印机 以及 设备（设备指手机或平板）";
	public static String cNotConnectBTPrinter = "没有连接蓝牙打印机，是否连接";
	public static String cRetryConnectBTPrinter = "正在连接蓝牙打印机，请稍等...";
	public static String cHintConnectedOtherPrinter = "已经连接了一台蓝牙打印机,是否连接另外的蓝牙打印机";
		// 蓝牙适配器
	public static final String cHintNotBluetooth = "设备没有蓝牙模块，不能使用蓝牙打印";
	public static final String cHintBTException = "设备蓝牙模块出现异常，请重启设备";
	public static final String cHintNotCanOpenBT = "蓝牙模块出现异常，请取消飞行模式或重启设备";
	public static final String cHintConnnecting = "正在连接蓝牙打印机，请稍等...";
	
	// 蓝牙打印机建立连接需要用到的消息
	public static final int cOpenBT = 1; // 打开蓝牙
	public static final int cNotBlueToothFunction = 2; // 设备没有蓝牙模块，不能使用蓝牙
	public static final int cNotCanOpenBT = 3; // 蓝牙模块出现异常，请取消飞行模式或重启设备
	public static final int cBtExcepton = 4; // 设备蓝牙模块出现异常
	public static final int cConnectSuccess = 5; // 连接成功
	public static final int cConnectFail = 6; // 连接失败
	public static final int cAutoConnectBTRinter = 7; // 连接蓝牙打印机
	public static final int cConnectBTPrinter = 8; // 连接蓝牙打印机（不指定打印机名称）
	public static final int cDisconnectBTPrinter = 9; // 断开与蓝牙打印机的连接
	public static final int cQuitThread = 10; // 退出线程
	public static final int cPrintData = 6; // 打印消息
	
	// 正在建立连接，不许连接
	public static final int cTryConnectBTPrinter = 16;
	
}
