// Stand-in for the unserved Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth): a plain sign-in stand-in,
// written from this app's calls. It shows no auth page and reports one-key login unavailable unless a test has
// handed it a carrier token (PhoneNumberAuthHelper.carrierToken).
package com.mobile.auth.gatewayauth;

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

/** A layout added to the auth page; the stand-in shows no page, so the builder only accepts it. */
public class AuthRegisterXmlConfig {
    public static class Builder {
        public Builder setLayout(int layoutId, AbstractPnsViewDelegate delegate) { return this; }

        public AuthRegisterXmlConfig build() { return new AuthRegisterXmlConfig(); }
    }
}
