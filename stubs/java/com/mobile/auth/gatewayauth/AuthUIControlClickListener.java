// Stand-in for the unserved Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth): a plain sign-in stand-in,
// written from this app's calls. It shows no auth page and reports one-key login unavailable unless a test has
// handed it a carrier token (PhoneNumberAuthHelper.carrierToken).
package com.mobile.auth.gatewayauth;

import android.content.Context;

/** Clicks on the auth page's own controls: a control code and its JSON details. */
public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonObj);
}
