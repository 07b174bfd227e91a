/*
 * Process-wide startup, run once before any activity: it initialises the browser SDK (`QbSdk`),
 * shared utilities, push and the log database. It restores saved `topics` and `userTel` into
 * static fields that other code reads, then stores a `LogEvent` for the launch, and seeds a
 * default status bar color the first time.
 */
package com.velvefen.customer.app;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.aliyun.sls.android.sdk.SLSDatabaseManager;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.utils.CommonUtils;
import com.velvefen.customer.utils.SharedPreferenceUtil;
import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    /**
     * Set only near the end of `onCreate`, so `getInstance` returns null to code run before that
     * point.
     */
    private static Context instance = null;
    public static String topics="";
    public static String userTel="";
    public static String batteryLevel="";

    //获取Context
    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HashMap<String, Object> map = new HashMap<String, Object>();
        // Settings are passed before the environment is initialised, so they take effect during
        // initialisation.
        map.put("use_speedy_classloader", true);
        QbSdk.initTbsSettings(map);

        QbSdk.initX5Environment(this, null);

        CommonUtils.init(this);
        SharedPreferenceUtil.init(this);

        //启动极光推送
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        SLSDatabaseManager.getInstance().setupDB(getApplicationContext());
        // An empty or missing saved value keeps the field's initial empty string.
        if (!TextUtils.isEmpty(SharedPreferenceUtil.getString("topics"))) {
            topics=SharedPreferenceUtil.getString("topics");
        }
        if (!TextUtils.isEmpty(SharedPreferenceUtil.getString("userTel"))) {
            userTel=SharedPreferenceUtil.getString("userTel");
        }
        instance=this;
        LogEvent logEvent = new LogEvent();
        logEvent.setDeviceId(CommonUtils.getDeviceId());
        logEvent.setPhoneVersion(CommonUtils.getPhoneVersion());
        logEvent.setPhoneBattery(batteryLevel);
        logEvent.setAppFlag(CommonUtils.getAppFlag());
        logEvent.setAppInfo(CommonUtils.getAppInfo());
        logEvent.setUserTel(userTel);
        logEvent.setTopics(topics);
        logEvent.setEvent("Application onCreate");
        logEvent.setTime(CommonUtils.getTime());
        logEvent.setDate(CommonUtils.getDate());
        // Each process start adds one event row carrying the restored `userTel` and `topics`.
        logEvent.save();

        // Only writes the default when no color is stored, so a saved choice survives restarts.
        if (TextUtils.isEmpty(SharedPreferenceUtil.getString("status_bar_color"))){
            SharedPreferenceUtil.putString("status_bar_color", "#1493FF");
        }
    }
}
