/*
 * Checks what DeviceInfoPlugin reports about the app and the screen, that its preferences go to
 * the "NativeStorage" shared preferences, and that it paints the bridge's WebView background.
 */
package com.drarolio.reader.deviceinfo;

import static com.drarolio.yourfundi.reader.ReaderBridge.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;

import com.drarolio.yourfundi.reader.ReaderBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoPluginTest {

    @Test
    @Config(qualifiers = "w600dp-h960dp-large-port-xhdpi")
    public void deviceInfoDescribesThisAppAndDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID makes the reported deviceId predictable.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d5c0ffee42");

        JSONObject info = new ReaderBridge().resolve("DeviceInfoPlugin", "deviceInfo", json());
        JSONObject device = info.getJSONObject("device");
        assertEquals("de.pvdigest.magazin", device.getString("appId"));
        assertEquals("8.0.0", device.getString("appVersion"));
        assertEquals("5e1f00d5c0ffee42", device.getString("deviceId"));
        assertEquals("tablet", device.getString("type"));
        assertEquals("hd", device.getString("resolutionType"));
        assertEquals(2.0, device.getDouble("scale"), 0);
        assertEquals("android", device.getString("platform"));
        assertEquals("google-playstore", device.getString("marketPlatform"));
        JSONObject sizes = info.getJSONObject("sizes");
        assertEquals(1200, sizes.getJSONObject("raw").getInt("width"));
        assertEquals(1920, sizes.getJSONObject("raw").getInt("height"));
        // The landscape width is the longer side (1920) and the portrait width the shorter side
        // (1200), whatever the current orientation.
        assertEquals(1920, sizes.getJSONObject("landscape").getInt("width"));
        assertEquals(1200, sizes.getJSONObject("portrait").getInt("width"));
    }

    @Test
    public void preferencesAreStoredInNativeStorage() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        assertEquals("dark", bridge.resolve("DeviceInfoPlugin", "setPreference", json("key", "theme", "value", "dark")).getString("value"));
        // Mode 0 is MODE_PRIVATE. Reading the file directly proves the plugin writes to that named
        // preferences file.
        assertEquals("dark", bridge.reader.getSharedPreferences("NativeStorage", 0).getString("theme", null));
        assertEquals("dark", bridge.resolve("DeviceInfoPlugin", "getPreference", json("key", "theme")).getString("value"));

        bridge.resolve("DeviceInfoPlugin", "removePreference", json("key", "theme"));
        // A removed key resolves with no "value" key at all, because success leaves out a null
        // value.
        assertFalse(bridge.resolve("DeviceInfoPlugin", "getPreference", json("key", "theme")).has("value"));
    }

    @Test
    public void setBackgroundColorPaintsTheWebView() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        bridge.resolve("DeviceInfoPlugin", "setBackgroundColor", json("color", "#336699"));
        assertEquals(Color.parseColor("#336699"), shadowOf(bridge.webView()).getBackgroundColor());

        // A string Color.parseColor cannot read rejects with this message.
        assertEquals("Unknown color", bridge.reject("DeviceInfoPlugin", "setBackgroundColor", json("color", "blue-ish")));
    }
}
