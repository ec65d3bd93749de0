/*
 * Capacitor plugin that gives the web layer device information, a string key-value store kept in
 * the private SharedPreferences file "NativeStorage", and control of the WebView background color.
 * Preference calls are passed to runAsync, and the background color change is passed to runOnMain.
 * Each call either resolves through success or call.success, or rejects through error or
 * call.error. Both preference fields are set only in handleOnStart, so the preference methods rely
 * on it having run first.
 */
package com.drarolio.reader.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.drarolio.reader.utils.AbstractPluginBase;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin
public class DeviceInfoPlugin extends AbstractPluginBase {

    private SharedPreferences sharedPrefs;
    /**
     * One editor is shared by all calls; each put or remove is staged on it and then committed
     * within the same call.
     */
    private SharedPreferences.Editor sharedPrefsEditor;

    @Override
    protected void handleOnStart() {
        super.handleOnStart();

        // The preference methods below depend on both fields being set here.
        sharedPrefs = getActivity().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        sharedPrefsEditor = sharedPrefs.edit();
    }

    @PluginMethod
    public void deviceInfo(PluginCall call) {
        try {
            // A new DeviceInfo is built on every call, so the sizes reflect the window as it is at
            // call time.
            DeviceInfo result = DeviceInfo.fromActivity(this.getActivity());
            call.resolve(JSObject.fromJSONObject(result.toJSONObject()));
        } catch (JSONException e) {
            error(call, e);
        }
    }

    @PluginMethod
    public void setPreference(final PluginCall call) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String key = call.getString("key");
                    String data = call.getString("value");

                    sharedPrefsEditor.putString(key, data);

                    // commit writes synchronously and returns false on failure, which is reported
                    // as "Write failed"; on success the stored value is echoed back.
                    if (sharedPrefsEditor.commit()) {
                        success(call, data);
                    } else {
                        call.error("Write failed");
                    }
                } catch (Exception e) {
                    error(call, e);
                }
            }
        });
    }

    @PluginMethod
    public void getPreference(final PluginCall call) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String key = call.getString("key");
                    // A key that is not stored yields null, which is still passed to success
                    // rather than reported as an error.
                    String data = sharedPrefs.getString(key, null);

                    success(call, data);
                } catch (Exception e) {
                    error(call, e);
                }
            }
        });
    }

    @PluginMethod
    public void removePreference(final PluginCall call) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String key = call.getString("key");

                    // Removing a key that is not stored still commits, and it reports success when
                    // the commit succeeds.
                    sharedPrefsEditor.remove(key);

                    if (sharedPrefsEditor.commit()) {
                        call.success();
                    } else {
                        call.error("Remove operation failed");
                    }
                } catch (Exception e) {
                    error(call, e);
                }
            }
        });
    }

    @PluginMethod
    public void setBackgroundColor(final PluginCall call) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    String colorString = call.getString("color");
                    // A color string that Color.parseColor cannot read throws an exception, which
                    // the catch routes to error.
                    bridge.getWebView().setBackgroundColor(Color.parseColor(colorString));
                    call.success();
                } catch (Exception e) {
                    error(call, e);
                }
            }
        });
    }
}
