// Stand-in for the unserved Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth): a plain sign-in stand-in,
// written from this app's calls. It shows no auth page and reports one-key login unavailable unless a test has
// handed it a carrier token (PhoneNumberAuthHelper.carrierToken).
package com.mobile.auth.gatewayauth;

/** A custom view added to the auth page; the stand-in shows no page, so the builder only accepts it. */
public class AuthRegisterViewConfig {
    public static class Builder {
        public Builder setRootViewId(int rootViewId) { return this; }

        public Builder setCustomInterface(CustomInterface customInterface) { return this; }

        public AuthRegisterViewConfig build() { return new AuthRegisterViewConfig(); }
    }
}
