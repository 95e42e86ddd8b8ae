// Stand-in for the unserved Aliyun phone-number auth SDK (com.mobile.auth.gatewayauth): a plain sign-in stand-in,
// written from this app's calls. It shows no auth page and reports one-key login unavailable unless a test has
// handed it a carrier token (PhoneNumberAuthHelper.carrierToken).
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** One helper per process; getLoginToken answers on the main thread. */
public class PhoneNumberAuthHelper {
    /** The carrier's token for this device (a test sets it); null: one-key login is unavailable. */
    public static volatile String carrierToken;

    private static PhoneNumberAuthHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) { this.listener = listener; }

    // No carrier and no auth page: the key and the page setup are accepted and not used.
    public void setAuthSDKInfo(String info) { }

    public void setAuthUIConfig(AuthUIConfig config) { }

    public void setUIClickListener(AuthUIControlClickListener listener) { }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) { }

    public void removeAuthRegisterXmlConfig() { }

    public void addAuthRegistViewConfig(String name, AuthRegisterViewConfig config) { }

    public void removeAuthRegisterViewConfig() { }

    public void quitLoginPage() { }

    public void getLoginToken(Context context, int timeout) {
        handler.post(() -> {
            String token = carrierToken;
            if (token == null) {
                send(false, result(ResultCode.CODE_ERROR_UNAVAILABLE, "当前环境不支持一键登录", null));
            } else {
                send(true, result(ResultCode.CODE_START_AUTHPAGE_SUCCESS, "唤起授权页成功", null));
                send(true, result(ResultCode.CODE_SUCCESS, "获取token成功", token));
            }
        });
    }

    private void send(boolean success, String ret) {
        TokenResultListener l = listener;
        if (l == null) return;
        if (success) l.onTokenSuccess(ret); else l.onTokenFailed(ret);
    }

    private static String result(String code, String msg, String token) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
