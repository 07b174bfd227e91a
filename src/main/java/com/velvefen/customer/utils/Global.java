package com.velvefen.customer.utils;

public class Global {
	public static final String hintPNClose = "推送通知已关闭，请在系统设置中打开通知，以免漏单";
}
