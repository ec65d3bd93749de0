/*
 * Each resource request is checked against the two custom handlers in turn, and the first that
 * claims the URL answers it. Every other request, and the navigation, page and error callbacks, is
 * forwarded to the bridge client given to the constructor, so Capacitor's own routing and
 * lifecycle handling still run. Callbacks not overridden here get the plain WebViewClient
 * defaults, not the bridge's.
 */
package com.drarolio.reader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarolio.reader.asset.AssetsCache;
import com.drarolio.reader.asset.PdfRendererProtocol;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Serves reader:// URLs from AssetsCache and pdf:// URLs from PdfRendererProtocol. Everything else
 * goes on to the bridge's own client, which serves the web app and /_capacitor_file_/ paths.
 */
public class ReaderWebViewClient extends WebViewClient {

    private final Context context;
    private final BridgeWebViewClient bridgeClient;

    public ReaderWebViewClient(Context context, BridgeWebViewClient bridgeClient) {
        this.context = context;
        this.bridgeClient = bridgeClient;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // AssetsCache is asked first, so a URL that both handlers claim is served from the cache.
        if (AssetsCache.handlesURL(url)) {
            return AssetsCache.getWebResourceResponse(context, url);
        }
        if (PdfRendererProtocol.handlesURL(url)) {
            return PdfRendererProtocol.getWebResourceResponse(context, url);
        }
        // Anything neither custom handler claims goes to the bridge, which may itself serve it or
        // let the WebView load it.
        return bridgeClient.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return bridgeClient.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The deprecated String overload is forwarded too, so the bridge decides navigation
        // whichever overload the WebView calls.
        return bridgeClient.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        bridgeClient.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        bridgeClient.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        bridgeClient.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        bridgeClient.onReceivedHttpError(view, request, errorResponse);
    }
}
