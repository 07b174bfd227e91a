/*
 * Tests three helpers. Base64BitmapUtil round-trips a bitmap and returns null for a null bitmap.
 * FileUtils.saveLog appends each message, followed by a time line, to tfhelper/log.
 * HttpGetUtils.getRequest reads plain and gzip bodies, returns an empty string on HTTP 500 and
 * asks for gzip encoding.
 */
package com.velvefen.customer;

import static org.junit.Assert.*;

import android.graphics.*;
import android.os.Environment;
import com.velvefen.customer.utils.*;
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void base64BitmapRoundTrip() {
        // An 8 by 6 bitmap; only width and height are compared after the round trip.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        Bitmap back = Base64BitmapUtil.base64ToBitmap(Base64BitmapUtil.bitmapToBase64(bitmap));
        assertEquals(8, back.getWidth());
        assertEquals(6, back.getHeight());
        assertNull(Base64BitmapUtil.bitmapToBase64(null));
    }

    @Test
    public void saveLogAppendsToTfhelperLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileUtils.saveLog("first");
        FileUtils.saveLog("second");
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "tfhelper/log").toPath()));
        // Two calls must give exactly four lines in order, each message followed by "time:" with a
        // date and a time. This shows the second call appends rather than overwrites.
        assertTrue(log.matches("first\ntime:[-0-9]+ [:0-9]+\nsecond\ntime:[-0-9]+ [:0-9]+\n"));
    }

    @Test
    public void httpGetReadsPlainAndGzipAnswers() throws Exception {
        MockWebServer server = TestSupport.server(80);
        Buffer gzip = new Buffer();
        // Closing the GZIP stream writes its trailer before the buffer is served as a body.
        try (GZIPOutputStream out = new GZIPOutputStream(gzip.outputStream())) {
            out.write("{\"versionName\":\"压缩\"}".getBytes("UTF-8"));
        }
        server.enqueue(new MockResponse().setBody("{\"versionName\":\"明文\"}"));
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(gzip));
        // The three answers go to the /a, /b and /c requests in turn, and the 500 must come back
        // as "".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        assertEquals("{\"versionName\":\"明文\"}", HttpGetUtils.getRequest("http://orders.example/a"));
        assertEquals("{\"versionName\":\"压缩\"}", HttpGetUtils.getRequest("http://orders.example/b"));
        assertEquals("", HttpGetUtils.getRequest("http://orders.example/c"));
        // Only the first recorded request, the plain one, is checked for the gzip Accept-Encoding
        // header.
        assertEquals("gzip", server.takeRequest().getHeader("Accept-Encoding"));
        server.shutdown();
    }
}
