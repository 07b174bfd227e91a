/*
 * Shows a screen with two buttons, each opening a system settings page for this app. One opens the
 * app details page, where notifications can be allowed. The other opens the prompt that exempts
 * the app from battery optimization.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velvefen.customer.R;

/**
 * 手机基本设置：通知权限、电池优化白名单
 */
public class PhoneSetUpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_set_up);
        findViewById(R.id.notification_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action string is the value of Settings.ACTION_APPLICATION_DETAILS_SETTINGS.
                // The package URI built from getPackageName() picks which app's page opens.
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
        findViewById(R.id.battery_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // This action expects a URI of the form package:<name>, and the system then shows
                // its dialog for that one app.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
    }
}
