package com.velvefen.customer;

import static org.robolectric.Shadows.shadowOf;

import android.database.*;
import android.database.sqlite.*;
import android.os.*;
import com.velvefen.customer.activities.*;
import com.velvefen.customer.model.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.function.*;
import javax.net.ssl.*;
import okhttp3.mockwebserver.*;
import org.litepal.*;

/** Helpers for the tests: waiting on the app's threads, local servers, the web view, the log rows. */
public class TestSupport {

    /** Runs the main looper and lets the app's own threads work until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time so the app's threads can work, then advances the
        // looper 100 ms. 500 rounds give about 10 s real time and 50 s looper time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more after the loop, so a condition met on the last round still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A local server on the port the app's fixed URL names (80 or 443 with the test certificate). */
    public static MockWebServer server(int port) throws Exception {
        MockWebServer server = new MockWebServer();
        if (port == 443) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The relative path needs the module folder as the working directory.
            keyStore.load(new FileInputStream("src/test/resources/test.jks"), "changeit".toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            // No trust managers are given, so the server asks for no client certificate.
            context.init(keys.getKeyManagers(), null, null);
            server.useHttps(context.getSocketFactory(), false);
        }
        // The port is fixed, so only one server per port can run at a time, and each test must
        // shut its server down.
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public static android.webkit.WebView page() {
        return (android.webkit.WebView) MainX5Activity.webView.getView();
    }

    public static String lastUrl() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    /** The events of the saved LogEvent rows, oldest first. */
    public static List<String> events() {
        SQLiteDatabase db = LitePal.table(LogEvent.class);
        List<String> events = new ArrayList<>();
        // Ordering by id returns the rows in the order they were saved.
        try (Cursor cursor = db.rawQuery("SELECT event FROM logevent ORDER BY id", null)) {
            while (cursor.moveToNext()) events.add(cursor.getString(0));
        }
        return events;
    }
}
