package com.drarolio.yourfundi.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.drarolio.reader.utils.ReaderWebViewClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void startRegistersThePluginsAndWrapsTheBridgeClient() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        for (String plugin : new String[] {"AssetPlugin", "DeviceInfoPlugin", "PurchasePlugin", "PushPlugin", "SnapshotPlugin", "TextToSpeechPlugin"}) {
            assertNotNull(plugin, bridge.reader.getBridge().getPlugin(plugin));
        }
        assertTrue(shadowOf(bridge.webView()).getWebViewClient() instanceof ReaderWebViewClient);
        assertEquals("http://localhost", shadowOf(bridge.webView()).getLastLoadedUrl());
    }

    @Test
    public void webAppIsServedByCapacitorsOwnClient() throws Exception {
        WebResourceResponse response = new ReaderBridge().request("http://localhost/");
        assertEquals("text/html", response.getMimeType());
        assertTrue(IOUtils.toString(response.getData(), StandardCharsets.UTF_8).contains("<p>Reader</p>"));
    }

    @Test
    public void readerUrlsAreDownloadedOnceThenServedFromTheCache() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        byte[] content = "cached page".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        String url;
        int n = 0;
        // A '/' in the Base64 name would split it; pick a query that gives none.
        do {
            String source = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.txt?" + n++;
            url = "reader://books/" + Base64.encodeToString(source.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } while (url.lastIndexOf('/') != "reader://books".length());

        try (java.io.InputStream data = bridge.request(url).getData()) {
            assertArrayEquals(content, IOUtils.toByteArray(data));
        }
        server.stop(0);
        File cached = new File(bridge.reader.getCacheDir(), "books/" + url.substring(url.lastIndexOf('/') + 1));
        assertArrayEquals(content, FileUtils.readFileToByteArray(cached));
        assertArrayEquals(content, IOUtils.toByteArray(bridge.request(url).getData()));

        // The directory part stays inside the cache.
        FileUtils.writeByteArrayToFile(new File(bridge.reader.getFilesDir(), cached.getName()), content);
        assertNull(bridge.request("reader://../files/" + cached.getName()).getData());
    }

    @Test
    public void pdfUrlsServeAnExistingPageImage() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        File page = new File(bridge.reader.getFilesDir(), "issue/page1.png");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        FileUtils.writeByteArrayToFile(page, png);

        WebResourceResponse response = bridge.request("pdf://" + page.getAbsolutePath());
        assertEquals("image/png", response.getMimeType());
        assertArrayEquals(png, IOUtils.toByteArray(response.getData()));

        // Only files of the library folder are served.
        bridge.reader.getSharedPreferences("NativeStorage", 0).edit().putString("k", "v").commit();
        File preferences = new File(bridge.reader.getFilesDir().getParentFile(), "shared_prefs/NativeStorage.xml");
        assertTrue(preferences.isFile());
        assertNull(bridge.request("pdf://" + preferences.getAbsolutePath()).getData());
    }
}
