/*
 * Inflates activity_login and gathers its six views into final fields, with the LinearLayout root
 * as the binding's root. inflate always inflates without attaching, optionally adds the root to
 * the parent, and hands the root to bind. bind finds each view by id in a fixed order and throws
 * on the first one missing, naming its resource; when all six are found, the constructor stores
 * them in one step.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

/**
 * Binds activity_login: the logo, the fragment container, the three login-mode actions and the
 * agreement checkbox.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView actionLoginAccount;

  @NonNull
  public final AppCompatTextView actionLoginOnekey;

  @NonNull
  public final AppCompatCheckBox agreementCheckbox;

  @NonNull
  public final AppCompatImageView appLogo;

  @NonNull
  public final FrameLayout contentLayout;

  @NonNull
  public final AppCompatTextView radioSMS;

  private ActivityLoginBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView actionLoginAccount, @NonNull AppCompatTextView actionLoginOnekey,
      @NonNull AppCompatCheckBox agreementCheckbox, @NonNull AppCompatImageView appLogo,
      @NonNull FrameLayout contentLayout, @NonNull AppCompatTextView radioSMS) {
    this.rootView = rootView;
    this.actionLoginAccount = actionLoginAccount;
    this.actionLoginOnekey = actionLoginOnekey;
    this.agreementCheckbox = agreementCheckbox;
    this.appLogo = appLogo;
    this.contentLayout = contentLayout;
    this.radioSMS = radioSMS;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout root and not the parent; the root
    // is added to the parent by hand afterwards, and only when attachToParent is set.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout missing a view fails the same way whichever form is
    // used.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out of this labeled block; id then still holds the id that was not
    // found, and the code after the block reports it.
    missingId: {
      // Lookup order is account action, one-key action, checkbox, logo, content layout, then
      // radioSMS; e.g. if both the logo and radioSMS are missing, only the logo is named.
      id = R.id.action_login_account;
      AppCompatTextView actionLoginAccount = rootView.findViewById(id);
      if (actionLoginAccount == null) {
        break missingId;
      }

      id = R.id.action_login_onekey;
      AppCompatTextView actionLoginOnekey = rootView.findViewById(id);
      if (actionLoginOnekey == null) {
        break missingId;
      }

      id = R.id.agreement_checkbox;
      AppCompatCheckBox agreementCheckbox = rootView.findViewById(id);
      if (agreementCheckbox == null) {
        break missingId;
      }

      id = R.id.app_logo;
      AppCompatImageView appLogo = rootView.findViewById(id);
      if (appLogo == null) {
        break missingId;
      }

      id = R.id.content_layout;
      FrameLayout contentLayout = rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.radioSMS;
      AppCompatTextView radioSMS = rootView.findViewById(id);
      if (radioSMS == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root has another class throws
      // ClassCastException here.
      return new ActivityLoginBinding((LinearLayout) rootView, actionLoginAccount,
          actionLoginOnekey, agreementCheckbox, appLogo, contentLayout, radioSMS);
    }
    // getResourceName gives the full name of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
