/*
 * Checks start-up. The application logs its creation, sets a default status bar colour and reloads
 * topics and userTel from SharedPreferenceUtil. StartActivity shows the version, then hands off to
 * MainNoX5Activity and finishes itself. With no network it shows a refresh button, and pressing
 * back twice exits. The hand-off happens only after main-looper time passes, so these tests wait
 * with waitFor, which advances the looper 100 ms per round.
 */
package com.velvefen.customer;

import static com.velvefen.customer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;
import com.velvefen.customer.activities.*;
import com.velvefen.customer.app.*;
import com.velvefen.customer.utils.*;
import java.time.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartLogsRestoresAndSetsDefaults() {
        // Robolectric creates the application before the test runs, so its log row and the default
        // colour "#1493FF" are already stored.
        assertTrue(events().contains("Application onCreate"));
        assertEquals("#1493FF", SharedPreferenceUtil.getString("status_bar_color"));
        // The values are saved first and onCreate is then run again by hand, so the static fields
        // must be reloaded from preferences.
        SharedPreferenceUtil.putString("topics", "[shop1]");
        SharedPreferenceUtil.putString("userTel", "13800000000");
        ((MyApplication) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("[shop1]", MyApplication.topics);
        assertEquals("13800000000", MyApplication.userTel);
    }

    @Test
    public void startScreenShowsVersionThenGoesToMainScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("版本V1.0.0", ((TextView) start.findViewById(R.id.servison_tv)).getText().toString());
        // The hand-off is not immediate; waitFor advances the looper until an intent is queued.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(MainNoX5Activity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void noNetworkShowsRefreshWhichChecksAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored below; setting the active network
        // to null makes the device look offline.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // 300 ms of looper time lets the network check run and show the refresh button and error
        // text, while the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View refresh = start.findViewById(R.id.flush_btn);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.error_textview).getVisibility());
        assertFalse(start.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The click hides the button at once and checks again; with the network restored, the main
        // screen is eventually started.
        refresh.performClick();
        assertEquals(View.GONE, refresh.getVisibility());
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(start.isFinishing());
        // No clock time passes between the two presses, so the second comes well within the
        // two-second window and finishes the screen.
        start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(start.isFinishing());
    }
}
