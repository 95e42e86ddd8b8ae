/*
 * Configures the phone-number auth page with a custom XML overlay and a fixed visual style.
 * configAuthPage first removes any XML and view configs registered earlier, then adds the overlay,
 * whose other-login label opens LoginActivity. It also registers a custom view config under
 * number_logo and a UI click listener, both with empty handlers. Finally it applies one
 * AuthUIConfig covering logo, two privacy agreements, a transparent status bar, a hidden nav bar,
 * vertical offsets and page animations, with a screen orientation chosen by API level.
 */
package com.braronix.weimao.ui.login.fragment.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.CustomInterface;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.braronix.weimao.R;
import com.braronix.weimao.component.AppUtils;
import com.braronix.weimao.ui.login.LoginActivity;

/**
 * 自定义xml样式样例
 *
 */
public class CustomXmlConfig extends BaseUIConfig {
    /**
     * Hands the activity and helper to the base class, whose fields mAuthHelper, mActivity and
     * mContext this class reads.
     */
    public CustomXmlConfig(Activity activity, PhoneNumberAuthHelper authHelper) {
        super(activity, authHelper);
    }

    @Override
    public void configAuthPage() {
        // Clears the configs left by an earlier call before new ones are added, so repeated calls
        // do not pile up overlays or custom views.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();


        // The page defaults to sensor portrait; on API 26 exactly it follows the orientation of
        // the activity behind it instead.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;
        }

        // Uses the same layout that LayoutOnekeyLoginNewBinding wraps; the delegate wires the
        // label once the SDK has created the view.
        mAuthHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.layout_onekey_login_new, new AbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        // Takes the context from the overlay view itself, so the click handler
                        // starts LoginActivity without needing this config object.
                        Context context = view.getContext();

                        // 设置其他登录方式按钮点击事件
                        view.findViewById(R.id.other_login_label).setOnClickListener(v ->
                                context.startActivity(new Intent(context, LoginActivity.class)));

                    }
                }).build());

        // Registers a custom view config under the key number_logo whose click callback does
        // nothing.
        mAuthHelper.addAuthRegistViewConfig("number_logo", new AuthRegisterViewConfig.Builder()
                .setRootViewId(2)
                .setCustomInterface(new CustomInterface() {
                    @Override
                    public void onClick(Context context) {

                    }
                }).build());


        // 控制授权页控件设置
        ContextCompat.getColor(mActivity, R.color.background_color);

        // Logo, checkbox images, button background and animations are given as resource names
        // rather than ids. The number field offset of 280 is smaller than the login button offset
        // of 390, so the number is placed above the button.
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

        // Sets a UI click listener that ignores every event code and payload.
        mAuthHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
            }
        });
    }

    /**
     * 创建号码栏左侧的手机图标
     */
    private ImageView initNumberLogoView() {
        // Builds a phone icon view from the mContext supplied by the base class.
        ImageView view = new ImageView(mContext);
        view.setImageResource(R.drawable.ic_baseline_phone_android_24);
        // FIT_XY stretches the drawable to exactly fill the 24dp box set next.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // Converts 24dp to pixels for the current screen density so the icon keeps the same
        // physical size on any device; the 100dp left margin only takes effect inside a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppUtils.dp2px(mContext, 24.0F), AppUtils.dp2px(mContext, 24.0F));
        params.setMargins(AppUtils.dp2px(mContext, 100.0F), 0, 0, 0);
        view.setLayoutParams(params);
        return view;
    }
}
