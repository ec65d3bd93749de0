package com.drarolio.reader.purchase;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.drarolio.reader.utils.AbstractPluginBase;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registering the request code lets results of activities started through startActivity come back
 * to this plugin.
 */
@CapacitorPlugin(
        requestCodes = {
                PurchasePlugin.PURCHASE_REQUEST_CODE
        }
)
public class PurchasePlugin extends AbstractPluginBase implements IStoreImplementation.IStoreImplementationHandler {
    static final int PURCHASE_REQUEST_CODE = 19600;
    private static final String AMAZON_DEVICE = "Amazon";

    private IStoreImplementation implementation;

    @PluginMethod
    public void initialize(PluginCall pluginCall) {
        // Only initialize passes false for checkInitialized; the other methods use the
        // one-argument form.
        if (implementation.startRequest(pluginCall, false)) {
            implementation.initialize(pluginCall);
        }
    }

    @PluginMethod
    public void reload(PluginCall pluginCall) {
        if (implementation.startRequest(pluginCall)) {
            implementation.reload(pluginCall);
        }
    }

    @PluginMethod
    public void restore(PluginCall pluginCall) {
        if (implementation.startRequest(pluginCall)) {
            implementation.restore(pluginCall);
        }
    }

    @PluginMethod
    public void purchase(PluginCall pluginCall) {
        if (implementation.startRequest(pluginCall)) {
            implementation.purchase(pluginCall);
        }
    }

    @PluginMethod
    public void receipt(PluginCall pluginCall) {
        if (implementation.startRequest(pluginCall)) {
            implementation.receipt(pluginCall);
        }
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();

        // Create if not exists the store implementation instance
        if (implementation == null) {
            // The backend is chosen once by manufacturer and kept across restarts until
            // handleOnDestroy clears it.
            implementation = isAmazonDevice() ? new AmazonKindleStoreImplementation() : new GoogleBilling3Implementation();
        }
        implementation.onStart(this);
        Log.v("Purchase", "pluginInitialize: " + implementation.getClass().getName());
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // Releases the backend's resources; the next handleOnStart creates a new backend.
        implementation.onDestroy();
        implementation = null;
    }

    /**
     * Starts the specified Intent, saving the plugin call to be
     * returned in a later result.
     *
     * @param pluginCall the pluginCall to save to return later
     * @param intent     the intent to start
     */
    @Override
    public void startActivity(PluginCall pluginCall, Intent intent) {
        startActivityForResult(pluginCall, intent, PURCHASE_REQUEST_CODE);
    }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        Log.d("Purchase", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Every result reaching this plugin is forwarded, whatever its request code.
        implementation.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return flag to know whether current device is made by Amazon.
     *
     * @return a boolean represent the device is Amazon.
     */
    protected boolean isAmazonDevice() {
        // Exact, case-sensitive match against Build.MANUFACTURER.
        return Build.MANUFACTURER.equals(AMAZON_DEVICE);
    }

    @Override
    public int getRequestCode() {
        return PURCHASE_REQUEST_CODE;
    }
}
