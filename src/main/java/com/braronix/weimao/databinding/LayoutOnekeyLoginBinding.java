/*
 * Binds the layout_onekey_login layout, a FrameLayout root holding four text views: account,
 * verify code and WeChat login actions, plus a label. The ids match those used by
 * LayoutLoginOtherBinding, but each binding resolves them only against its own root. Both inflate
 * overloads end in bind, which finds the four children in a fixed order and throws a
 * NullPointerException naming the first missing one.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

public final class LayoutOnekeyLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView actionLoginAccount;

  @NonNull
  public final AppCompatTextView actionLoginVerifyCode;

  @NonNull
  public final AppCompatTextView actionLoginWechat;

  @NonNull
  public final AppCompatTextView otherLoginLabel;

  private LayoutOnekeyLoginBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView actionLoginAccount,
      @NonNull AppCompatTextView actionLoginVerifyCode,
      @NonNull AppCompatTextView actionLoginWechat, @NonNull AppCompatTextView otherLoginLabel) {
    this.rootView = rootView;
    this.actionLoginAccount = actionLoginAccount;
    this.actionLoginVerifyCode = actionLoginVerifyCode;
    this.actionLoginWechat = actionLoginWechat;
    this.otherLoginLabel = otherLoginLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutOnekeyLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutOnekeyLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params only; when attachToParent is true, the addView below
    // attaches the root and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_onekey_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutOnekeyLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The ids are checked as action_login_account, action_login_verify_code, action_login_wechat,
    // other_login_label; when several are absent, the message names the earliest.
    missingId: {
      id = R.id.action_login_account;
      // findViewById returns the first match in this root's subtree, so the same ids existing
      // elsewhere in the window do not interfere.
      AppCompatTextView actionLoginAccount = rootView.findViewById(id);
      if (actionLoginAccount == null) {
        break missingId;
      }

      id = R.id.action_login_verify_code;
      AppCompatTextView actionLoginVerifyCode = rootView.findViewById(id);
      if (actionLoginVerifyCode == null) {
        break missingId;
      }

      id = R.id.action_login_wechat;
      AppCompatTextView actionLoginWechat = rootView.findViewById(id);
      if (actionLoginWechat == null) {
        break missingId;
      }

      // The label is as required as the three actions; without it, bind always throws.
      id = R.id.other_login_label;
      AppCompatTextView otherLoginLabel = rootView.findViewById(id);
      if (otherLoginLabel == null) {
        break missingId;
      }

      // Unlike LayoutLoginOtherBinding, the root here must be a FrameLayout, and a
      // ConstraintLayout root would fail this cast.
      return new LayoutOnekeyLoginBinding((FrameLayout) rootView, actionLoginAccount,
          actionLoginVerifyCode, actionLoginWechat, otherLoginLabel);
    }
    // The message carries the resource name for the id held at the break, such as one ending in
    // id/other_login_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
