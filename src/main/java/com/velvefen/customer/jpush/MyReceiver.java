/*
 * Receives broadcasts from the push service and branches on the intent action. Registration,
 * received-notification, opened-notification and connection-change broadcasts each build a
 * LogEvent from CommonUtils and MyApplication values and save it. For a received notification, its
 * JSON extra picks the sound that playSendSound plays and decides whether the main activity is
 * asked for order print or cancel-print info. An opened notification starts the main activity with
 * the extras and stops any sound held in the static mRingtone. The activity class depends on SDK
 * level: MainNoX5Activity from Android O upward, MainX5Activity below.
 */
package com.velvefen.customer.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvefen.customer.R;
import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.app.MyApplication;
import com.velvefen.customer.model.LogEvent;
import com.velvefen.customer.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JIGUANG-Example";
	private ArrayList<String> tempTopics;
	/**
	 * Static so that a sound started while handling one broadcast can still be stopped by a later
	 * notification-opened broadcast; playSendSound replaces it on each call.
	 */
	public static Ringtone mRingtone;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Bundle bundle = intent.getExtras();
			// Every broadcast's extras are turned into text for the debug log before the action is
			// checked.
			Logger.d(TAG,"[MyReceiver] onReceive - " + intent.getAction() + ", extras: "+ printBundle(bundle));

			if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
				String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
				Logger.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
				LogEvent saveLog = new LogEvent();
				saveLog.setDeviceId(CommonUtils.getDeviceId());
				saveLog.setPhoneVersion(CommonUtils.getPhoneVersion());
				saveLog.setPhoneBattery(MyApplication.batteryLevel);
				saveLog.setAppFlag(CommonUtils.getAppFlag());
				saveLog.setAppInfo(CommonUtils.getAppInfo());
				saveLog.setUserTel(MyApplication.userTel);
				saveLog.setTopics(MyApplication.topics);
				// The event text is the action label, a tab, then the registration id.
				saveLog.setEvent("JPushInterface.ACTION_REGISTRATION_ID:"+"\t" +regId);
				saveLog.setTime(CommonUtils.getTime());
				saveLog.setDate(CommonUtils.getDate());
				saveLog.save();
			} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
				Logger.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
				processCustomMessage(context, bundle);
			} else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
				Logger.d(TAG, "[MyReceiver] 接收到推送下来的通知");
				String extra = bundle.getString("cn.jpush.android.EXTRA");
				// If the extra is not valid JSON, the JSONException reaches the outer catch and is
				// dropped, so that notification gets no log entry, sound or print request.
				org.json.JSONObject json = new JSONObject(extra);

				LogEvent saveLog = new LogEvent();
				saveLog.setDeviceId(CommonUtils.getDeviceId());
				saveLog.setPhoneVersion(CommonUtils.getPhoneVersion());
				saveLog.setPhoneBattery(MyApplication.batteryLevel);
				saveLog.setAppFlag(CommonUtils.getAppFlag());
				saveLog.setAppInfo(CommonUtils.getAppInfo());
				saveLog.setUserTel(MyApplication.userTel);
				saveLog.setTopics(MyApplication.topics);
				saveLog.setEvent("JPushInterface.ACTION_NOTIFICATION_RECEIVED:"+"\t" +bundle.getString("cn.jpush.android.MSG_ID"));
				saveLog.setTime(CommonUtils.getTime());
				saveLog.setDate(CommonUtils.getDate());
				saveLog.save();

				CommonUtils.tag("JPUSH_CANCEL_PRINT",extra);

				// optString gives an empty string when "event" is absent, so neither sound plays;
				// only the values ORDER_P and ORDER_C map to a sound resource.
				if(json.optString("event").equals("ORDER_P")){
					playSendSound(context, R.raw.tfincomingorder);
				}

				if(json.optString("event").equals("ORDER_C")){
					playSendSound(context, R.raw.cancel_order);
				}

				//需要蓝牙打印时，获取订单打印信息
				try {
					// getBoolean throws when the key is missing or not a boolean; this inner catch
					// keeps that from skipping the cancel-print check below. Example: an extra
					// holding only is_cancel_print true and order_id still reaches the
					// cancel-print request.
					if(json.getBoolean("is_blue_printer")){
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
							MainNoX5Activity.getOrderPrintInfo(json.getString("order_id"));
						} else {
							MainX5Activity.getOrderPrintInfo(json.getString("order_id"));
						}
					}
				} catch (Exception e) {

				}

				//需要打印取消单时，获取取消打印信息
				try {
					if (json.getBoolean("is_cancel_print")) {
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
							MainNoX5Activity.getOrderCancelPrintInfo(json.getString("order_id"));
						} else{
							MainX5Activity.getOrderCancelPrintInfo(json.getString("order_id"));
						}
					}
				} catch (Exception ex) {
				}

			} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
				Logger.d(TAG, "[MyReceiver] 用户点击打开了通知");

				LogEvent saveLog = new LogEvent();
				saveLog.setDeviceId(CommonUtils.getDeviceId());
				saveLog.setPhoneVersion(CommonUtils.getPhoneVersion());
				saveLog.setPhoneBattery(MyApplication.batteryLevel);
				saveLog.setAppFlag(CommonUtils.getAppFlag());
				saveLog.setAppInfo(CommonUtils.getAppInfo());
				saveLog.setUserTel(MyApplication.userTel);
				saveLog.setTopics(MyApplication.topics);
				saveLog.setEvent("JPushInterface.ACTION_NOTIFICATION_OPENED");
				saveLog.setTime(CommonUtils.getTime());
				saveLog.setDate(CommonUtils.getDate());
				saveLog.save();

				Intent it;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					it = new Intent(context, MainNoX5Activity.class);
				} else {
					it = new Intent (context, MainX5Activity.class);
				}

				it.putExtras(bundle);
				// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
				// with SINGLE_TOP reuses an existing instance of the activity in its task instead
				// of stacking a new one.
				it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);

				// Opening the notification silences the order or cancel sound started when it
				// arrived.
				if (null != mRingtone && mRingtone.isPlaying()) {
					mRingtone.stop();
				}

			} else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
				Logger.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

			} else if("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
				// Defaults to false when the extra is absent.
				boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);

				LogEvent saveLog = new LogEvent();
				saveLog.setDeviceId(CommonUtils.getDeviceId());
				saveLog.setPhoneVersion(CommonUtils.getPhoneVersion());
				saveLog.setPhoneBattery(MyApplication.batteryLevel);
				saveLog.setAppFlag(CommonUtils.getAppFlag());
				saveLog.setAppInfo(CommonUtils.getAppInfo());
				saveLog.setUserTel(MyApplication.userTel);
				saveLog.setTopics(MyApplication.topics);
				saveLog.setEvent("JPushInterface.ACTION_CONNECTION_CHANGE:"+"\t" + connected);
				saveLog.setTime(CommonUtils.getTime());
				saveLog.setDate(CommonUtils.getDate());
				saveLog.save();

				Logger.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
			} else {
				Logger.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
			}
		}catch (Exception e) {

		}
	}

	// 播放提示音
	public synchronized void playSendSound(Context context, int resId) {
		// Both branches end with a new Ringtone for resId; the else branch first stops the
		// previous one, so a new sound cuts off one still playing.
		if (mRingtone == null) {
			String uriStr = "android.resource://" + context.getPackageName() + "/" + resId;
			Uri soundUri = Uri.parse(uriStr);
			mRingtone = RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
		}else{
			mRingtone.stop();
			mRingtone = null;
			String uriStr = "android.resource://" + context.getPackageName() + "/" + resId;
			Uri soundUri = Uri.parse(uriStr);
			mRingtone=RingtoneManager.getRingtone(context.getApplicationContext(), soundUri);
		}

		if(!mRingtone.isPlaying()) {
			mRingtone.play();
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// NOTIFICATION_ID holds an int and CONNECTION_CHANGE a boolean, so they are read with
			// typed getters; every other key is read as a string.
			if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals("cn.jpush.android.EXTRA")) {
				// An empty or missing extra adds nothing to the text and only logs a note.
				if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
					Logger.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
					Iterator<String> it =  json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						// Each JSON field gets its own line, e.g. an extra with event ORDER_P adds
						// "key:cn.jpush.android.EXTRA, value: [event - ORDER_P]".
						sb.append("\nkey:" + key + ", value: [" + myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Logger.e(TAG, "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void processCustomMessage(Context context, Bundle bundle) {
	}
}
