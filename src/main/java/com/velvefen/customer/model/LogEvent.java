/*
 * Holds one logged event as a persistable record: who and what device produced it, which merchant
 * it belongs to, and the event itself. Extending LitePal's LitePalSupport lets each instance be
 * stored as a table row through LitePal's CRUD methods, with every field becoming a column. All
 * ten fields are plain strings with no validation, so battery level, time and date are kept as
 * text in whatever format the caller supplies.
 */
package com.velvefen.customer.model;

import org.litepal.crud.LitePalSupport;

public class LogEvent extends LitePalSupport {
    private String deviceId;//设备编号
    private String phoneVersion;//设备版本
    private String phoneBattery;//设备电量
    private String appFlag;//商家标识
    private String appInfo;//商家信息
    private String userTel;//用户手机号码
    private String topics;//事件行为
    private String event;//事件内容
    /**
     * Time and date are separate text fields, so any sorting or filtering by moment must combine
     * both.
     */
    private String time;//事件时间
    private String date;//事件日期

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPhoneVersion() {
        return phoneVersion;
    }

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public String getPhoneBattery() {
        return phoneBattery;
    }

    public void setPhoneBattery(String phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public String getAppFlag() {
        return appFlag;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
