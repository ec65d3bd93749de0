/*
 * Plugin whose initialize and resetBadgeCount only log their name and resolve the call with true;
 * neither does any push or badge work.
 */
package com.drarolio.reader.socialsharing;

import android.util.Log;

import com.drarolio.reader.utils.AbstractPluginBase;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin
public class PushPlugin extends AbstractPluginBase {

	@PluginMethod
	public void initialize(final PluginCall call) {
		Log.i("PushPlugin", "Initialize");
		success(call, true);
	}

	@PluginMethod
	public void resetBadgeCount(final PluginCall call) {
		Log.i("PushPlugin", "resetBadgeCount");
		success(call, true);
	}

}
