package com.drarolio.reader.utils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every plugin: answers calls in the {"value": value} shape and runs work off or on the
 * main thread.
 */
public abstract class AbstractPluginBase extends Plugin {

    private static final ExecutorService backgroundPool = Executors.newCachedThreadPool();

    /**
     * Resolves with {"value": value}; a null value leaves the key out.
     */
    protected void success(PluginCall call, Object value) {
        JSObject result = new JSObject();
        result.put("value", value);
        call.resolve(result);
    }

    protected void error(PluginCall call, Exception exception) {
        call.reject(exception.getMessage(), exception);
    }

    /**
     * Runs on a background pool, so long work does not hold the bridge's plugin thread.
     */
    protected void runAsync(Runnable runnable) {
        backgroundPool.execute(runnable);
    }

    protected void runOnMain(Runnable runnable) {
        getBridge().executeOnMainThread(runnable);
    }
}
