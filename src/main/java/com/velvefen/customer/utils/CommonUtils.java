/*
 * Static helpers that report the device and app: ID, model, merchant flag, app name with version,
 * and the current time and date strings. init() must run first for getDeviceId, getAppFlag and
 * getAppInfo, which read mContext and throw NullPointerException before it.
 */
package com.velvefen.customer.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.velvefen.customer.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;

    public static void init(Context context) {
        // Keeps only the application context, so a passed Activity is not held; this is why the
        // lint warning is suppressed.
        mContext = context.getApplicationContext();
    }

    //设备编号
    public static String getDeviceId() {
        // ANDROID_ID is a 64-bit hex string. From Android 8.0 it differs per app signing key, user
        // and device.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //设备版本：厂商 型号 Android版本
    public static String getPhoneVersion() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    //商家标识
    public static String getAppFlag() {
        return mContext.getString(R.string.oem);
    }

    //商家信息：应用名称 版本名称
    public static String getAppInfo() {
        String versionName = "";
        try {
            // If the lookup fails, versionName stays empty and the result is the app name followed
            // by a space.
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return mContext.getString(R.string.app_name) + " " + versionName;
    }

    public static String getTime() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
        // local time zone, for example 09:05:03.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static void tag(String tag, String msg) {
        // String.valueOf turns a null msg into "null", because Log.d rejects a null message.
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
