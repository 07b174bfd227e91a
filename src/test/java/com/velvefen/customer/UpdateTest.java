/*
 * Exercises the version check that StartActivity runs against a local HTTP server on port 80. Each
 * test builds a fresh StartActivity. updateDialog queues the version answer and waits for a dialog
 * other than the last one; next() skips the storage permission screen to reach the real next
 * screen. The cases cover an install intent for a package with matching signatures, deletion of a
 * foreign download, and opening the download address in a browser when the download fails or space
 * is short.
 */
package com.velvefen.customer;

import static com.velvefen.customer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.widget.*;
import com.velvefen.customer.activities.*;
import java.io.*;
import java.util.concurrent.*;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * versionName 1.1 is newer than the running app's 1.0.0, the version the start screen shows,
     * so this answer brings up the dialog.
     */
    private static final String NEWER = "{\"data\":{\"versionName\":\"1.1\",\"downUrl\":\"http://orders.example/app/new.apk\",\"description\":\"修复打印\"}}";
    private MockWebServer server;
    /**
     * The download lands here; tests check whether it exists after each outcome.
     */
    private final File apk = new File(Environment.getExternalStorageDirectory(), "tfhelper/new.apk");

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server(80);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports 1000 total, free and available blocks for external storage. The last test lowers
        // this to 100 total and 0 free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private AlertDialog updateDialog(StartActivity start, String answer) throws Exception {
        // The old dialog is captured before queueing, so the wait can tell a new dialog from a
        // leftover one. MockWebServer's default dispatcher holds the app's request until a
        // response is queued, so queueing after start still answers it.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        server.enqueue(new MockResponse().setBody(answer));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next screen opened, past the storage permission request. */
    private Intent next(StartActivity start) throws Exception {
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent next = shadowOf(start).getNextStartedActivity();
        // A permission screen is skipped by waiting again for the intent after it.
        return next.getComponent() != null && next.getComponent().getClassName().contains("PermissionActivity") ? next(start) : next;
    }

    private String nextScreen(StartActivity start) throws Exception {
        Intent next = next(start);
        // Explicit intents give a class name; a view intent without a component gives its data
        // string, such as the download address.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString();
    }

    @Test
    public void newerVersionShowsDialogAndCancelOpensMain() throws Exception {
        StartActivity start = start();
        AlertDialog dialog = updateDialog(start, NEWER);
        assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("更新内容如下：\n修复打印", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The version check is the first request the server records.
        assertEquals("/index/version/android", server.takeRequest().getPath());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainNoX5Activity.class.getName(), nextScreen(start));
    }

    @Test
    public void equalOrOlderVersionBadJsonOrNoServerOpenMain() throws Exception {
        for (String version : new String[] {"1.0.0", "0.9.9.9"}) {
            server.enqueue(new MockResponse().setBody("{\"data\":{\"versionName\":\"" + version + "\",\"downUrl\":\"x\",\"description\":\"\"}}"));
            assertEquals(MainNoX5Activity.class.getName(), nextScreen(start()));
        }
        server.enqueue(new MockResponse().setBody("<html>not json"));
        assertEquals(MainNoX5Activity.class.getName(), nextScreen(start()));
        server.shutdown();
        assertEquals(MainNoX5Activity.class.getName(), nextScreen(start()));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgradeOfOwnSignedPackageGivesInstallIntent() throws Exception {
        // The installed package and the archive at the download path are given the same signature
        // bytes, so the downloaded file counts as this app's own.
        Signature ours = new Signature(new byte[] {1, 2, 3});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.velvefen.customer").signatures = new Signature[] {ours};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.velvefen.customer";
        archive.signatures = new Signature[] {ours};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);

        StartActivity start = start();
        AlertDialog dialog = updateDialog(start, NEWER);
        // The download body is queued before the click; a ProgressDialog is shown while it
        // downloads.
        server.enqueue(new MockResponse().setBody("apk bytes"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent install = next(start);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue(apk.exists());
    }

    @Test
    public void upgradeOfForeignFileDeletesItAndOpensMain() throws Exception {
        StartActivity start = start();
        AlertDialog dialog = updateDialog(start, NEWER);
        // No archive info is registered for this body, so the file does not count as this
        // package's. It must be deleted and the main screen opened.
        server.enqueue(new MockResponse().setBody("not our package"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainNoX5Activity.class.getName(), nextScreen(start));
        // Drains the version check, so the next request taken is the download.
        server.takeRequest();
        assertEquals("/app/new.apk", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertFalse(apk.exists());
    }

    @Test
    public void failedDownloadOrTooLittleSpaceOpensBrowser() throws Exception {
        StartActivity start = start();
        AlertDialog dialog = updateDialog(start, NEWER);
        // A 500 on the download leads to the browser with the download address.
        server.enqueue(new MockResponse().setResponseCode(500));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://orders.example/app/new.apk", nextScreen(start));

        // 100 total blocks with none free or available; the download again ends in the browser and
        // leaves no file behind.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        StartActivity second = start();
        dialog = updateDialog(second, NEWER);
        server.enqueue(new MockResponse().setBody("a large apk"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://orders.example/app/new.apk", nextScreen(second));
        assertFalse(apk.exists());
    }
}
