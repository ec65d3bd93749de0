/*
 * Checks that initialize and resetBadgeCount each resolve with exactly {"value":true}. Comparing
 * the whole string also proves no other keys are sent.
 */
package com.drarolio.reader.socialsharing;

import static com.drarolio.yourfundi.reader.ReaderBridge.json;
import static org.junit.Assert.assertEquals;

import com.drarolio.yourfundi.reader.ReaderBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {

    @Test
    public void initializeAndResetBadgeCountResolveTrue() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        assertEquals("{\"value\":true}", bridge.resolve("PushPlugin", "initialize", json()).toString());
        assertEquals("{\"value\":true}", bridge.resolve("PushPlugin", "resetBadgeCount", json()).toString());
    }
}
