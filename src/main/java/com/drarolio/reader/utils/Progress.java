package com.drarolio.reader.utils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/**
 * Answers one RETURN_CALLBACK call many times with {"title", "progress", "paused", "finished"}.
 * An overload that leaves the title or the value out sends the last one again.
 */
public class Progress {

    public boolean paused;

    private final Plugin plugin;
    private final PluginCall call;
    private String title = "";
    private double value;

    public Progress(Plugin plugin, PluginCall call) {
        this.plugin = plugin;
        this.call = call;
        call.setKeepAlive(true);
    }

    public void sendProgress() {
        send(false);
    }

    public void sendProgress(String title) {
        sendProgress(title, value);
    }

    /**
     * value runs from 0 to 100.
     */
    public void sendProgress(double value) {
        sendProgress(title, value);
    }

    public void sendProgress(String title, double value) {
        this.title = title;
        this.value = value;
        send(false);
    }

    /**
     * The call is released first, so this message, at 100, is its last.
     */
    public void finish() {
        call.release(plugin.getBridge());
        value = 100;
        send(true);
    }

    public void finish(Exception exception) {
        call.release(plugin.getBridge());
        call.reject(exception.getMessage(), exception);
    }

    public void finishWithError() {
        call.release(plugin.getBridge());
        call.reject("err.progress.failed");
    }

    private void send(boolean finished) {
        JSObject result = new JSObject();
        result.put("title", title);
        result.put("progress", value);
        result.put("paused", paused);
        result.put("finished", finished);
        call.resolve(result);
    }
}
