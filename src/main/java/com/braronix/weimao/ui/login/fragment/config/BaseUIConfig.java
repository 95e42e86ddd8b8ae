/*
 * Holds what every auth page style needs: the activity that shows the page, its application
 * context and the PhoneNumberAuthHelper to configure. Subclasses use these fields in
 * configAuthPage.
 */
package com.braronix.weimao.ui.login.fragment.config;

import android.app.Activity;
import android.content.Context;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

/**
 * Base of the one-key auth page styles: each subclass registers its page setup on the helper.
 */
public abstract class BaseUIConfig {
    public Activity mActivity;
    public Context mContext;
    public PhoneNumberAuthHelper mAuthHelper;

    public BaseUIConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mAuthHelper = authHelper;
    }

    /**
     * 配置授权页样式
     */
    public abstract void configAuthPage();
}
