/*
 * Only run does work. It returns at once when there is no Crosswalk profile. Otherwise it moves
 * each storage entry that exists, renames origin-prefixed names inside the moved folders, and
 * deletes the whole Crosswalk folder last. An IOException is logged, not thrown, so a failed move
 * never reaches the caller.
 */
package com.drarolio.reader.utils;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Moves the web storage of the old Crosswalk WebView into the system WebView's profile, renaming
 * the file:// origin to the http://localhost origin that Capacitor serves the app from. The
 * Crosswalk folder is deleted afterwards, so a second run finds nothing to do.
 */
public class CrosswalkMigration {

    private static final String XWALK_DIR = "app_xwalkcore";
    private static final String XWALK_PROFILE = XWALK_DIR + "/Default";
    private static final String WEBVIEW_PROFILE = "app_webview/Default";
    private static final String[] STORAGE_ENTRIES = {"Local Storage", "IndexedDB"};
    private static final String OLD_ORIGIN = "file__0";
    private static final String NEW_ORIGIN = "http_localhost_0";

    private final Activity activity;

    public CrosswalkMigration(Activity activity) {
        this.activity = activity;
    }

    public void run() {
        File dataDir = new File(activity.getApplicationInfo().dataDir);
        File xwalkProfile = new File(dataDir, XWALK_PROFILE);
        // No Crosswalk profile means either that Crosswalk never ran on this install or that an
        // earlier run finished, so nothing is touched.
        if (!xwalkProfile.isDirectory()) {
            return;
        }
        File webviewProfile = new File(dataDir, WEBVIEW_PROFILE);
        try {
            for (String entry : STORAGE_ENTRIES) {
                File from = new File(xwalkProfile, entry);
                if (!from.exists()) {
                    continue;
                }
                File to = new File(webviewProfile, entry);
                // Any storage the system WebView already holds for this entry is dropped, because
                // the Commons IO move calls fail when the destination exists.
                FileUtils.deleteQuietly(to);
                if (from.isDirectory()) {
                    FileUtils.moveDirectory(from, to);
                    renameOrigin(to);
                } else {
                    // A plain file is moved under its own name, with no origin renaming.
                    FileUtils.moveFile(from, to);
                }
            }
            // This is only reached when every move succeeded. After an IOException the folder
            // stays, and the next run retries only the entries still at the source.
            FileUtils.deleteDirectory(new File(dataDir, XWALK_DIR));
        } catch (IOException e) {
            Log.e("CrosswalkMigration", "Migration failed", e);
        }
    }

    /**
     * Recurses into a folder before renaming it. For example, "file__0.localstorage" becomes
     * "http_localhost_0.localstorage": the seven-character prefix is swapped and the rest of the
     * name is kept.
     */
    private static void renameOrigin(File dir) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                renameOrigin(file);
            }
            if (file.getName().startsWith(OLD_ORIGIN)) {
                file.renameTo(new File(dir, NEW_ORIGIN + file.getName().substring(OLD_ORIGIN.length())));
            }
        }
    }
}
