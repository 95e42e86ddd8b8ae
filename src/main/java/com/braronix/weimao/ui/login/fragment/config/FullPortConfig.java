/*
 * Sets up a full-screen portrait auth page from three parts: a UI click listener for the page's
 * event codes, a custom XML overlay whose label opens LoginActivity, and a styled AuthUIConfig.
 * The listener parses the optional JSON payload first. On 700000 it closes the page, on 700002 it
 * shows a toast when the agreement box is unchecked, and it logs 700001, 700003 and 700004.
 * Previously registered XML and view configs are removed before the overlay is added.
 */
package com.braronix.weimao.ui.login.fragment.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.braronix.weimao.R;
import com.braronix.weimao.ui.login.LoginActivity;
import com.zzwx.log.log;

import org.json.JSONException;
import org.json.JSONObject;

public class FullPortConfig extends BaseUIConfig {

    private final String TAG = "全屏竖屏样式";

    /**
     * Hands the activity and helper to the base class, which supplies mAuthHelper, mActivity and
     * mContext.
     */
    public FullPortConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
    }

    @Override
    public void configAuthPage() {
        // The listener is set before the configs are rebuilt; it receives an event code, a context
        // and a JSON string that may be empty.
        mAuthHelper.setUIClickListener((code, context, jsonString) -> {
            JSONObject jsonObj = null;
            try {
                // A null or empty string skips parsing and leaves jsonObj null.
                if (!TextUtils.isEmpty(jsonString)) {
                    jsonObj = new JSONObject(jsonString);
                }
            } catch (JSONException e) {
                // Malformed JSON falls back to an empty object, so the opt lookups below return
                // their defaults instead of throwing.
                jsonObj = new JSONObject();
            }
            // Codes are matched as strings; any other code reaches default and is ignored.
            switch (code) {
                case "700000": {
                    // 点击授权页默认返回按钮
                    log.e(false, "点击了授权页默认返回按钮");
                    // Dismisses the auth page when its back button is pressed.
                    mAuthHelper.quitLoginPage();
                    break;
                }
                case "700001": {
                    // 切换至其他登录方式
                    log.e(false, "点击了授权页默认切换其他登录方式");
                    break;
                }
                case "700002": {
                    // optBoolean returns false when the key is missing, so a payload such as an
                    // empty object counts as unchecked and shows the toast.
                    boolean isChecked = jsonObj.optBoolean("isChecked");
                    if (!isChecked) {
                        Toast.makeText(mContext, R.string.custom_toast, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case "700003": {
                    // CheckBox状态变为...
                    log.e(false, "checkbox状态变为" + jsonObj.optBoolean("isChecked"));
                    break;
                }
                case "700004": {
                    // optString returns an empty string for a missing name or url, so the log line
                    // is still written.
                    log.i(false, "点击协议，name: " + jsonObj.optString("name")
                        + ", url: " + jsonObj.optString("url"));
                    break;
                }
                default:
                    break;
            }
        });
        // Clears earlier registrations so that only the overlay added next stays registered.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();

        mAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.layout_onekey_login_new, new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        Context context = view.getContext();

                        // 设置其他登录方式按钮点击事件
                        view.findViewById(R.id.other_login_label).setOnClickListener(v ->
                                context.startActivity(new Intent(context, LoginActivity.class)));

                    }
                }).build());


        // Sensor portrait by default; on API 26 exactly, the page follows the orientation of the
        // activity behind it.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }

        // 返回按钮图标着色
        Drawable navBack = ContextCompat.getDrawable(mActivity, R.drawable.ic_baseline_close_24);
        // ContextCompat.getDrawable can return null, hence the check before tinting the close icon
        // white.
        if (navBack != null) {
            navBack.setTint(Color.WHITE);
        }

        // 控制授权页控件设置
        ContextCompat.getColor(mActivity, R.color.background_color);

        // These settings match the UI config in CustomXmlConfig value for value, so a change to
        // the page's look has to be made in both classes to keep them alike.
        mAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setLogoImgPath("ic_launcher")
                .setAppPrivacyOne("《云桥服务协议》", "https://api.terms.example/xy/yhxy.html")
                .setAppPrivacyTwo("《云桥隐私政策》", "https://api.terms.example/xy/ysxy.html")
                .setAppPrivacyColor(Color.GRAY, Color.parseColor("#1F73FF"))
                .setSwitchAccHidden(true)
                .setStatusBarColor(Color.TRANSPARENT)
                .setLightColor(true)
                .setWebViewStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                .setLogBtnToastHidden(true)
                .setNavHidden(true)
                .setNumFieldOffsetY(280)
                .setLogBtnOffsetY(390)
                .setUncheckedImgPath("one_uncheck")
                .setCheckedImgPath("one_check")
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setSloganText("欢迎来到云桥")
                .setSloganTextColor(Color.parseColor("#000000"))
                .setLogBtnBackgroundPath("login_login_bg")
                .setScreenOrientation(orientation)
                .create());

    }
}
