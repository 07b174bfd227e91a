/*
 * Runs the inherited MainX5Activity screen, but first makes QbSdk use the system WebView, so that
 * call must come before super.onCreate.
 */
package com.velvefen.customer.activities;

import android.os.Bundle;

import com.tencent.smtt.sdk.QbSdk;

/**
 * Android 8.0及以上使用系统内核的WebView
 */
public class MainNoX5Activity extends MainX5Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        QbSdk.forceSysWebView();
        super.onCreate(savedInstanceState);
    }
}
