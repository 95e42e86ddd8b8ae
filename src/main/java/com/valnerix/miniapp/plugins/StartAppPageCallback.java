/*
 * Holds the arguments of a page launch until a ValueCallback delivers a string. It then passes all
 * of them to BaseAppPlugin.startAppPage, with that string as the last argument. Every field is set
 * once in the constructor and read only in onReceiveValue, so one instance serves one launch.
 */
package com.valnerix.miniapp.plugins;

import android.os.Bundle;
import android.webkit.ValueCallback;

import com.valnerix.miniapp.MiniAppFragment;
import com.valnerix.miniapp.config.WebConfig;

/**
 * Same deferred launch as StartLocalAppPageCallback but without a DBMiniApp, and appId comes
 * before config.
 */
public final class StartAppPageCallback implements ValueCallback {
    public final MiniAppFragment fragment;
    public final String pageUrl;
    public final String appId;
    public final WebConfig config;
    public final String appName;
    public final boolean isDebug;
    public final Bundle extras;
    public final boolean isFirstPage;

    public StartAppPageCallback(MiniAppFragment fragment, String pageUrl, String appId, WebConfig config, String appName, boolean isDebug, Bundle extras, boolean isFirstPage) {
        this.fragment = fragment;
        this.pageUrl = pageUrl;
        this.appId = appId;
        this.config = config;
        this.appName = appName;
        this.isDebug = isDebug;
        this.extras = extras;
        this.isFirstPage = isFirstPage;
    }

    /**
     * A null value passes the cast and reaches startAppPage as null.
     */
    @Override
    public final void onReceiveValue(Object object) {
        // A non-String value makes this cast throw ClassCastException.
        BaseAppPlugin.startAppPage(this.fragment, this.pageUrl, this.appId, this.config, this.appName, this.isDebug, this.extras, this.isFirstPage, (String)object);
    }
}
