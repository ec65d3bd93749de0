/*
 * Contract between the Capacitor plugin and a store backend: the plugin gates each call through
 * startRequest, then forwards it, and the backend answers through finishRequest.
 */
package com.drarolio.reader.purchase;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public interface IStoreImplementation {
    /**
     * Implemented by the plugin to give a backend its activity and a way to start activities for
     * results.
     */
    interface IStoreImplementationHandler {
        Activity getActivity();
        int getRequestCode();
        void startActivity(PluginCall pluginCall, Intent intent);
    }
    boolean startRequest(PluginCall pluginCall);
    /**
     * The flag chooses whether a call is refused before initialization; the plugin passes false
     * only for initialize.
     */
    boolean startRequest(PluginCall pluginCall, boolean checkInitialized);
    void finishRequest(JSObject result);
    boolean requestInProgress();
    void initialize(PluginCall pluginCall);
    void restore(PluginCall pluginCall);
    void reload(PluginCall pluginCall);
    void purchase(PluginCall pluginCall);
    void receipt(PluginCall pluginCall);
    void onStart(IStoreImplementationHandler handler);
    void onDestroy();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
