/*
 * Base store used where purchasing is unavailable: initialize marks the store initialized and
 * resolves false, and reload, restore, purchase and receipt reject with "purchase.notAvailable".
 * It also manages the single pending PluginCall that subclasses settle. startRequest stores a call
 * only when the store is initialized (unless that check is skipped) and no other call is pending.
 * Each finish method settles the pending call and clears it, so later finishes do nothing until
 * the next startRequest.
 */
package com.drarolio.reader.purchase;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultStoreImplementation implements IStoreImplementation {
	@Override
	public void onStart(IStoreImplementationHandler handler) {
		this.handler = handler;
	}

	@Override
	public void initialize(PluginCall call) {
		// Resolves as {"value": false} through finishRequest(Object).
		this.initialized = true;
		finishRequest(false);
	}

	@Override
	public void reload(PluginCall call) {
		finishWithErrorMessage("purchase.notAvailable");
	}

	@Override
	public void restore(PluginCall call) {
		finishWithErrorMessage("purchase.notAvailable");
	}

	@Override
	public void purchase(PluginCall call) {
		finishWithErrorMessage("purchase.notAvailable");
	}

	@Override
	public void receipt(PluginCall call) {
		finishWithErrorMessage("purchase.notAvailable");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public boolean startRequest(PluginCall call) {
		return startRequest(call, true);
	}

	@Override
	public boolean startRequest(PluginCall call, boolean checkInitialized) {
		// Passing false skips only the initialization check; the in-progress check still applies.
		if(!isInitialized() && checkInitialized) {
			Log.v("Purchase", "Error: Not initialized");
			call.reject("err.purchase.notInitialized");
			return false;
		}
		else if(requestInProgress()) {
			Log.v("Purchase", "Error: Another request already in progress");
			call.reject("err.purchase.requestInProgress");
			return false;
		}
		else {
			// Saving the call marks a request in progress until a finish method clears it.
			this.call = call;
			return true;
		}
	}

	@Override
	public boolean requestInProgress() {
		return this.call != null;
	}


	protected boolean isInitialized() {
		return this.initialized;
	}

	@Override
	public void finishRequest(JSObject result) {
		Log.v("Purchase", "Finish Request: ");
		if(this.call != null) {
			this.call.success(result);
			this.call = null;
		}
	}

	/**
	 * If conversion fails, finishWithException rejects and clears the call, and the assignment
	 * below then does nothing.
	 */
	public void finishRequest(JSONObject result) {
		Log.v("Purchase", "Finish Request: ");
		if(this.call != null) {
			try {
				this.call.success(JSObject.fromJSONObject(result));
			}
			catch (JSONException e) {
				finishWithException(e);
			}
			this.call = null;
		}
	}

	/**
	 * Wraps any value under "value", so true becomes {"value": true}.
	 */
	public void finishRequest(Object value) {
		Log.v("Purchase", "Finish Request: ");
		JSObject result = new JSObject();
		result.put("value", value);
		finishRequest(result);
	}

	public void finishWithErrorMessage(String errorMessage) {
		Log.v("Purchase", "Reject Request: ");
		if(this.call != null) {
			this.call.reject(errorMessage);
			this.call = null;
		}
	}

	/**
	 * Rejects with the exception's message and the exception itself.
	 */
	protected void finishWithException(Exception e) {
		Log.v("Purchase", "Finish Response because of error: ", e);
		if(this.call != null) {
			this.call.reject(e.getMessage(), e);
			this.call = null;
		}
	}

	/**
	 * Throwables that are not Exceptions are wrapped with the same message; it returns null typed
	 * as Void.
	 */
	protected Void finishWithThrowable(Throwable e) {
		if(e instanceof Exception) {
			finishWithException((Exception)e);
		}
		else {
			finishWithException(new Exception(e.getMessage(), e));
		}
		return null;
	}

	@Override
	public void onDestroy() {

	}

	protected IStoreImplementationHandler handler;
	protected boolean initialized;
	/**
	 * The pending request; null means none is in progress.
	 */
	protected PluginCall call;
}
