package com.drarolio.yourfundi.reader;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches Reader in Robolectric, the Android host on these
 * machines, then posts each line of the file that -Dcalls names to the androidBridge interface and
 * prints every reply, waiting for a call's last reply before the next.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderStart {

    @Test
    public void start() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        System.out.println("Started " + bridge.reader.getComponentName().flattenToShortString()
                + ", loading " + shadowOf(bridge.webView()).getLastLoadedUrl());
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String message : Files.readAllLines(Paths.get(calls))) {
            if (!message.trim().isEmpty()) {
                bridge.post(message);
                bridge.await(new JSONObject(message).getString("callbackId")).forEach(System.out::println);
            }
        }
    }
}
