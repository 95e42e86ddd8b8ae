/*
 * Holds every argument needed to open a local mini-app page until an asynchronous string value
 * arrives. It then passes them, plus that value, to BaseAppPlugin.startLocalAppPage. Nothing else
 * is done with the received value.
 */
package com.valnerix.miniapp.plugins;

import android.os.Bundle;
import android.webkit.ValueCallback;

import com.valnerix.miniapp.MiniAppFragment;
import com.valnerix.miniapp.config.WebConfig;
import com.valnerix.miniapp.db.DBMiniApp;

public final class StartLocalAppPageCallback implements ValueCallback {
    public final MiniAppFragment fragment;
    public final String pageUrl;
    public final DBMiniApp app;
    public final WebConfig config;
    public final String appId;
    public final String appName;
    public final boolean isDebug;
    public final Bundle extras;
    public final boolean isFirstPage;

    /**
     * Only references are stored, so the fragment and the extras Bundle are the caller's own
     * objects. Later changes to them are seen when the callback fires.
     */
    public StartLocalAppPageCallback(MiniAppFragment fragment, String pageUrl, DBMiniApp app, WebConfig config, String appId, String appName, boolean isDebug, Bundle extras, boolean isFirstPage) {
        this.fragment = fragment;
        this.pageUrl = pageUrl;
        this.app = app;
        this.config = config;
        this.appId = appId;
        this.appName = appName;
        this.isDebug = isDebug;
        this.extras = extras;
        this.isFirstPage = isFirstPage;
    }

    @Override
    public final void onReceiveValue(Object object) {
        // The received value is cast to String. A null passes through unchanged, but any other
        // non-String type throws ClassCastException here.
        BaseAppPlugin.startLocalAppPage(this.fragment, this.pageUrl, this.app, this.config, this.appId, this.appName, this.isDebug, this.extras, this.isFirstPage, (String)object);
    }
}
