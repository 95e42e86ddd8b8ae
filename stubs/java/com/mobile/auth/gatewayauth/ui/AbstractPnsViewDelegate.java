// Stand-in for the unserved Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth): a plain sign-in stand-in,
// written from this app's calls. It shows no auth page and reports one-key login unavailable unless a test has
// handed it a carrier token (PhoneNumberAuthHelper.carrierToken).
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

/** Gets the view inflated from a custom auth page layout. */
public abstract class AbstractPnsViewDelegate {
    public abstract void onViewCreated(View view);
}
