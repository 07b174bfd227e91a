/*
 * Builds StartActivity under Robolectric and prints its version text. It then polls the main
 * looper until the start screen launches its next activity. That activity is built with the launch
 * intent, and the URL its web view last loaded is printed.
 */
package com.velvefen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.widget.*;
import com.velvefen.customer.activities.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;

/** Starts the app with Robolectric as its host and prints what the user sees. Not a test: run by name. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("start screen: " + ((TextView) start.findViewById(R.id.servison_tv)).getText());
        Intent next = null;
        // Up to 200 rounds, each sleeping 50 ms of real time and advancing the looper by 100 ms,
        // give the start screen about 20 s of simulated time to move on.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(start).getNextStartedActivity();
        }
        System.out.println("opened: " + next.getComponent().getClassName());
        // The launched class must be a MainX5Activity subclass, because its static webView is read
        // on the next line.
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(MainX5Activity.class), next).setup();
        System.out.println("main screen loads: " + shadowOf((android.webkit.WebView) MainX5Activity.webView.getView()).getLastLoadedUrl());
    }
}
