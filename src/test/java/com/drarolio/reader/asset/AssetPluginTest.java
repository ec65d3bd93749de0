/*
 * Drives AssetPlugin through ReaderBridge. resolve returns a call's data, reject returns its
 * rejection message, and call returns every reply with its "success" flag and "data". Long jobs
 * such as download, unzip, copyAppAssets and deletePaths report through Progress, so their replies
 * are checked for a first reply at 0 and a last finished reply at 100. The file calls are also
 * checked against paths that climb out of the files folder with "..".
 */
package com.drarolio.reader.asset;

import static com.drarolio.yourfundi.reader.ReaderBridge.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drarolio.yourfundi.reader.ReaderBridge;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetPluginTest {

    private ReaderBridge bridge;
    private File baseDir;

    @Before
    public void start() {
        bridge = new ReaderBridge();
        // Tests resolve relative paths against the app's files folder, which Utils.getBaseDir
        // returns.
        baseDir = bridge.reader.getFilesDir();
    }

    @Test
    public void libraryPathIsServedFromTheBaseFolder() throws Exception {
        String url = bridge.resolve("AssetPlugin", "libraryPath", json()).getString("value");
        // The library URL points at the /_capacitor_file_/ path, which the bridge client serves.
        // The second assertion reads a file written afterwards back through that URL.
        assertEquals("http://localhost/_capacitor_file_/" + baseDir.getAbsolutePath(), url);

        FileUtils.writeStringToFile(new File(baseDir, "book.txt"), "a book", StandardCharsets.UTF_8);
        assertEquals("a book", IOUtils.toString(bridge.request(url + "/book.txt").getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void migrateResolvesTrue() throws Exception {
        assertEquals(true, bridge.resolve("AssetPlugin", "migrate", json()).get("value"));
    }

    @Test
    public void crosswalkStorageMovesToTheSystemWebViewOnce() throws Exception {
        File dataDir = baseDir.getParentFile();
        // These files are written under the files folder's parent, relying on it being the
        // application data folder where the migration looks for app_xwalkcore.
        FileUtils.writeStringToFile(new File(dataDir, "app_xwalkcore/Default/Local Storage/file__0.localstorage"), "ls", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dataDir, "app_xwalkcore/Default/IndexedDB/file__0.indexeddb.leveldb/CURRENT"), "idb", StandardCharsets.UTF_8);

        assertEquals(true, bridge.resolve("AssetPlugin", "migrateCrosswalk", json()).get("value"));
        File profile = new File(dataDir, "app_webview/Default");
        assertEquals("ls", FileUtils.readFileToString(new File(profile, "Local Storage/http_localhost_0.localstorage"), StandardCharsets.UTF_8));
        assertEquals("idb", FileUtils.readFileToString(new File(profile, "IndexedDB/http_localhost_0.indexeddb.leveldb/CURRENT"), StandardCharsets.UTF_8));
        assertFalse(new File(dataDir, "app_xwalkcore").exists());

        // The second call finds no Crosswalk folder and returns at once, so it still resolves true
        // and leaves the migrated file alone.
        assertEquals(true, bridge.resolve("AssetPlugin", "migrateCrosswalk", json()).get("value"));
        assertTrue(new File(profile, "Local Storage/http_localhost_0.localstorage").exists());
    }

    @Test
    public void downloadFetchesWithHeadersAndFailsOnHttpErrors() throws Exception {
        // 300 KiB is meant to be large enough to need more than one read, so progress gets a
        // chance to move before the end.
        byte[] content = new byte[300 * 1024];
        String[] token = new String[1];
        // Port 0 asks the system for a free port. The handler records the X-Token header in a
        // one-slot array so the test thread can read it after the call.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            token[0] = exchange.getRequestHeaders().getFirst("X-Token");
            boolean found = exchange.getRequestURI().getPath().equals("/issue.bin");
            // For a 404, a length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? content.length : -1);
            if (found) {
                exchange.getResponseBody().write(content);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONArray headers = new JSONArray().put(json("name", "X-Token", "value", "secret"));
        try {
            List<JSONObject> replies = bridge.call("AssetPlugin", "download", json(
                    "assets", new JSONArray().put(json("src", base + "/issue.bin", "dst", "issues/1/issue.bin", "size", content.length)),
                    "headers", headers));
            assertProgressThenFinished(replies, "Herunterladen");
            assertEquals("secret", token[0]);
            assertEquals(content.length, new File(baseDir, "issues/1/issue.bin").length());

            // A failed download ends through Progress.finishWithError, which rejects with this
            // fixed key.
            assertEquals("err.progress.failed", bridge.reject("AssetPlugin", "download", json(
                    "assets", new JSONArray().put(json("src", base + "/missing.bin", "dst", "missing.bin", "size", 1)),
                    "headers", headers)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unzipUnpacksNamedZipsOrAFolderOfThem() throws Exception {
        zip(new File(baseDir, "zips/a.zip"), "a/one.txt");
        zip(new File(baseDir, "zips/b.zip"), "b/two.txt");

        // A path may name a single zip; the entries then land under toPath.
        assertProgressThenFinished(bridge.call("AssetPlugin", "unzip", json("paths", new JSONArray().put("zips/a.zip"), "toPath", "single")), "Entpacken");
        assertTrue(new File(baseDir, "single/a/one.txt").isFile());

        // A path naming a folder unpacks every zip inside it into the same toPath.
        assertProgressThenFinished(bridge.call("AssetPlugin", "unzip", json("paths", new JSONArray().put("zips"), "toPath", "all")), "Entpacken");
        assertTrue(new File(baseDir, "all/a/one.txt").isFile());
        assertTrue(new File(baseDir, "all/b/two.txt").isFile());

        assertEquals("err.progress.failed", bridge.reject("AssetPlugin", "unzip", json("paths", new JSONArray().put("nothing.zip"), "toPath", "x")));
    }

    @Test
    public void copyAppAssetsCopiesABundledFolder() throws Exception {
        assertProgressThenFinished(bridge.call("AssetPlugin", "copyAppAssets", json("fromPath", "public", "toPath", "www")), "Bearbeiten");
        assertTrue(FileUtils.readFileToString(new File(baseDir, "www/index.html"), StandardCharsets.UTF_8).contains("<p>Reader</p>"));

        // A missing bundled folder must reject; only the presence of a message is checked, not its
        // text.
        assertNotNull(bridge.reject("AssetPlugin", "copyAppAssets", json("fromPath", "missing", "toPath", "www")));
    }

    @Test
    public void fileCallsWorkInsideTheBaseFolderOnly() throws Exception {
        bridge.resolve("AssetPlugin", "writeFile", json("path", "notes/a.txt", "text", "note"));
        assertEquals("note", bridge.resolve("AssetPlugin", "readFile", json("path", "notes/a.txt")).getString("value"));
        bridge.resolve("AssetPlugin", "copyFile", json("from", "notes/a.txt", "to", "copy/b.txt"));
        assertEquals(true, bridge.resolve("AssetPlugin", "exists", json("path", "copy/b.txt")).get("value"));
        // deletePaths removes a whole folder and reports through Progress like the other long
        // jobs.
        assertProgressThenFinished(bridge.call("AssetPlugin", "deletePaths", json("paths", new JSONArray().put("copy"))), "Löschen");
        assertEquals(false, bridge.resolve("AssetPlugin", "exists", json("path", "copy/b.txt")).get("value"));
        assertEquals("err.notFound", bridge.reject("AssetPlugin", "readFile", json("path", "notes/none.txt")));

        // Paths climbing out of the files folder are refused before any read or write.
        assertTrue(bridge.reject("AssetPlugin", "readFile", json("path", "../shared_prefs/x.xml")).startsWith("Path is outside of base dir"));
        assertTrue(bridge.reject("AssetPlugin", "writeFile", json("path", "../x.txt", "text", "x")).startsWith("Path is outside of base dir"));
        // Checks that the refused write left no file beside the files folder.
        assertFalse(new File(baseDir.getParentFile(), "x.txt").exists());
    }

    /**
     * Only the first and last replies are checked. The last must be the finished one sent by
     * Progress.finish, which sets progress to 100 before its final send.
     */
    private static void assertProgressThenFinished(List<JSONObject> replies, String title) throws Exception {
        JSONObject first = replies.get(0).getJSONObject("data");
        assertEquals(title, first.getString("title"));
        assertEquals(0, first.getDouble("progress"), 0);
        assertFalse(first.getBoolean("finished"));
        JSONObject last = replies.get(replies.size() - 1);
        assertTrue(last.getBoolean("success"));
        assertTrue(last.getJSONObject("data").getBoolean("finished"));
        assertEquals(100, last.getJSONObject("data").getDouble("progress"), 0);
    }

    /**
     * Each zip holds one entry whose content is its own name. Closing the stream in
     * try-with-resources finishes the archive, so it can be read.
     */
    private static void zip(File file, String entry) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(entry.getBytes(StandardCharsets.UTF_8));
        }
    }
}
