/*
 * Capacitor activity that registers six reader plugins before the bridge starts, then replaces the
 * web view's client with a ReaderWebViewClient built from the application context and the bridge's
 * own client.
 */
package com.drarolio.yourfundi.reader;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.drarolio.reader.asset.AssetPlugin;
import com.drarolio.reader.deviceinfo.DeviceInfoPlugin;
import com.drarolio.reader.purchase.PurchasePlugin;
import com.drarolio.reader.snapshot.SnapshotPlugin;
import com.drarolio.reader.socialsharing.PushPlugin;
import com.drarolio.reader.texttospeech.TextToSpeechPlugin;
import com.drarolio.reader.utils.ReaderWebViewClient;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class Reader extends BridgeActivity {

    @Override
    protected void load() {
        // The bridge and its web view are read only after the base load, which sets them up.
        super.load();

        Context context = getApplicationContext();
        WebView webView = this.bridge.getWebView();
        BridgeWebViewClient bridgeClient = this.bridge.getWebViewClient();
        // The bridge's client is passed in rather than dropped, so the reader client wraps it.
        webView.setWebViewClient(new ReaderWebViewClient(context, bridgeClient));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(AssetPlugin.class);
        registerPlugin(DeviceInfoPlugin.class);
        registerPlugin(PurchasePlugin.class);
        registerPlugin(PushPlugin.class);
        registerPlugin(SnapshotPlugin.class);
        registerPlugin(TextToSpeechPlugin.class);

        // Registration comes first because the base activity builds the bridge from the plugins
        // registered at this point.
        super.onCreate(savedInstanceState);
    }
}
