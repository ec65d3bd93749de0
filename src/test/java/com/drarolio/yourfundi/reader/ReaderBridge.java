package com.drarolio.yourfundi.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts Reader from its launcher intent, as the Android host does, and calls the
 * plugins the way the web app's Capacitor JS does, through the androidBridge interface.
 */
public class ReaderBridge {

    private static final String REPLY_START = "window.Capacitor.fromNative(";

    /**
     * Plays the device's WebView where ShadowWebView does not: keeps every script the bridge sends
     * to it (ShadowWebView keeps the last) and the last picture listener set (ShadowWebView drops
     * it), and lets layout give it a size, so that it has a drawing cache.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
        public static WebView pictureWebView;
        public static WebView.PictureListener pictureListener;

        @RealObject
        private WebView real;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return real.new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Implementation
        protected void setPictureListener(WebView.PictureListener listener) {
            pictureWebView = real;
            pictureListener = listener;
        }
    }

    public final Reader reader;
    private int nextCallbackId;
    private int scriptsRead;
    private final Map<String, List<String>> replies = new HashMap<>();

    public ReaderBridge() {
        RecordingWebView.scripts.clear();
        RecordingWebView.pictureWebView = null;
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        reader = Robolectric.buildActivity(Reader.class, launcher).setup().get();
    }

    public WebView webView() {
        return reader.getBridge().getWebView();
    }

    /** Posts one call and returns its replies, up to the last one. */
    public List<JSONObject> call(String pluginId, String methodName, JSONObject options) throws Exception {
        return parse(await(send(pluginId, methodName, options)));
    }

    /** The data of a call's single reply, failing on an error. */
    public JSONObject resolve(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(pluginId, methodName, options).get(0);
        if (!reply.getBoolean("success")) {
            throw new AssertionError(reply.toString());
        }
        return reply.optJSONObject("data");
    }

    /** The error message of a call's rejection, failing on success. */
    public String reject(String pluginId, String methodName, JSONObject options) throws Exception {
        List<JSONObject> replies = call(pluginId, methodName, options);
        JSONObject last = replies.get(replies.size() - 1);
        if (last.getBoolean("success")) {
            throw new AssertionError(replies.toString());
        }
        return last.getJSONObject("error").getString("message");
    }

    /** Posts a call without waiting, and returns its callbackId. */
    public String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        post(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString());
        return callbackId;
    }

    /** Posts a message to the androidBridge interface, as the web app's Capacitor JS does. */
    public void post(String message) {
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** The replies a call has had so far. */
    public List<JSONObject> replies(String callbackId) throws Exception {
        idle();
        while (scriptsRead < RecordingWebView.scripts.size()) {
            String script = RecordingWebView.scripts.get(scriptsRead++);
            replies.computeIfAbsent(parse(script).getString("callbackId"), id -> new ArrayList<>()).add(script);
        }
        return parse(replies.getOrDefault(callbackId, Collections.emptyList()));
    }

    /**
     * Waits for a call's last reply (the one that no longer asks to be saved) and returns the
     * scripts of all its replies.
     */
    public List<String> await(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            List<JSONObject> sofar = replies(callbackId);
            if (!sofar.isEmpty() && !sofar.get(sofar.size() - 1).getBoolean("save")) {
                return replies.get(callbackId);
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No last reply to call " + callbackId + ", only " + replies(callbackId));
    }

    /** Runs what is posted to the main thread, and what is due in the next 10 ms. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Asks the installed WebView client for a URL, as the WebView does for each request. */
    public WebResourceResponse request(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request);
    }

    public static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static JSONObject parse(String script) throws JSONException {
        return new JSONObject(script.substring(REPLY_START.length(), script.length() - 1));
    }

    private static List<JSONObject> parse(List<String> scripts) throws JSONException {
        List<JSONObject> replies = new ArrayList<>();
        for (String script : scripts) {
            replies.add(parse(script));
        }
        return replies;
    }
}
