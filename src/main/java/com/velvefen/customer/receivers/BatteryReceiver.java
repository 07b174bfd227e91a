/*
 * Keeps MyApplication.batteryLevel as a percentage string taken from battery broadcasts.
 */
package com.velvefen.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.velvefen.customer.app.MyApplication;

public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
            // Integer division: level 37 of scale 50 gives "74%". A missing level (-1) or a zero
            // scale leaves the old value.
            MyApplication.batteryLevel = level * 100 / scale + "%";
        }
    }
}
