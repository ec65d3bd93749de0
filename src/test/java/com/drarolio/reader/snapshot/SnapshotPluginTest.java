/*
 * Runs SnapshotPlugin under native graphics, so images are really encoded and decoded. The
 * snapshot test checks that an existing file is kept unless overwrite is true. The sharing test
 * starts a call without waiting, plays the offscreen WebView's load and draw callbacks itself, and
 * then checks the JPEG the FileProvider shares.
 */
package com.drarolio.reader.snapshot;

import static com.drarolio.yourfundi.reader.ReaderBridge.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import com.drarolio.yourfundi.reader.ReaderBridge;
import com.drarolio.yourfundi.reader.ReaderBridge.RecordingWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotPluginTest {

    private ReaderBridge bridge;
    private File baseDir;

    @Before
    public void start() {
        bridge = new ReaderBridge();
        baseDir = bridge.reader.getFilesDir();
    }

    @Test
    public void snapshotWritesAJpegAndKeepsAnExistingFileUnlessOverwrite() throws Exception {
        File file = new File(baseDir, "snapshots/page.jpg");
        FileUtils.writeStringToFile(file, "old", StandardCharsets.UTF_8);

        // An existing file is not replaced, whether overwrite is false or left out, yet the call
        // still resolves with the file's absolute path.
        assertEquals(file.getAbsolutePath(), bridge.resolve("SnapshotPlugin", "snapshot", json("path", "snapshots/page.jpg", "overwrite", false)).getString("value"));
        assertEquals(file.getAbsolutePath(), bridge.resolve("SnapshotPlugin", "snapshot", json("path", "snapshots/page.jpg")).getString("value"));
        assertEquals("old", FileUtils.readFileToString(file, StandardCharsets.UTF_8));

        assertEquals(file.getAbsolutePath(), bridge.resolve("SnapshotPlugin", "snapshot", json("path", "snapshots/page.jpg", "overwrite", true)).getString("value"));
        // Only with overwrite does the file become a real JPEG.
        assertEquals("image/jpeg", decodedType(file));

        assertTrue(bridge.reject("SnapshotPlugin", "snapshot", json("path", "../page.jpg", "overwrite", true)).startsWith("Path outside of base directory"));
    }

    @Test
    public void sharingSnapshotRendersHtmlOffscreenIntoASharedJpeg() throws Exception {
        FileUtils.writeStringToFile(new File(baseDir, "share/card.html"), "<p>card</p>", StandardCharsets.UTF_8);
        // send returns the call's id without waiting for it to finish.
        String call = bridge.send("SnapshotPlugin", "socialSharingSnapshot", json("path", "card.jpg", "htmlFileName", "share/card.html"));
        // Keeps reading replies until the plugin has created the offscreen WebView, since nothing
        // can be driven before then.
        while (RecordingWebView.pictureWebView == null) {
            bridge.replies(call);
        }
        // The host's part: the offscreen page loads and draws.
        WebView offscreen = RecordingWebView.pictureWebView;
        String html = Uri.fromFile(new File(baseDir, "share/card.html")).toString();
        assertEquals(html, shadowOf(offscreen).getLastLoadedUrl());
        // The test calls the page-finished and new-picture callbacks in that order, as a WebView
        // would after loading and drawing.
        shadowOf(offscreen).getWebViewClient().onPageFinished(offscreen, html);
        RecordingWebView.pictureListener.onNewPicture(offscreen, null);

        bridge.await(call);
        assertTrue(bridge.replies(call).get(0).getBoolean("success"));
        // The image lands in the sharing folder that Utils.getSharingDir names.
        File shared = new File(bridge.reader.getCacheDir(), "sharing/card.jpg");
        assertEquals("image/jpeg", decodedType(shared));

        Uri uri = androidx.core.content.FileProvider.getUriForFile(bridge.reader, "de.pvdigest.magazin.fileprovider", shared);
        // The FileProvider maps the sharing folder to the "sharing" path, and reading the content
        // URI must give the same bytes as the file.
        assertEquals("content://de.pvdigest.magazin.fileprovider/sharing/card.jpg", uri.toString());
        try (InputStream in = bridge.reader.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(FileUtils.readFileToByteArray(shared), IOUtils.toByteArray(in));
        }
    }

    /**
     * inJustDecodeBounds reads only the image header, which is enough to get its MIME type.
     */
    private static String decodedType(File file) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] data = FileUtils.readFileToByteArray(file);
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options.outMimeType;
    }
}
