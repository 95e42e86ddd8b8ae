/*
 * Binds the layout_login_other layout, a ConstraintLayout root with four text views: three login
 * actions for account, verify code and WeChat, plus a label above them. Both inflate overloads end
 * in bind. bind looks up the four children by id in a fixed order and either returns a binding
 * with all of them set or throws a NullPointerException naming the first one absent.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

public final class LayoutLoginOtherBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView actionLoginAccount;

  @NonNull
  public final AppCompatTextView actionLoginVerifyCode;

  @NonNull
  public final AppCompatTextView actionLoginWechat;

  @NonNull
  public final AppCompatTextView otherLoginLabel;

  private LayoutLoginOtherBinding(@NonNull ConstraintLayout rootView,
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
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutLoginOtherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutLoginOtherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; the addView below does the attaching and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_login_other, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutLoginOtherBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run action_login_account, action_login_verify_code, action_login_wechat,
    // other_login_label. For example, a layout with only the account action present breaks at
    // action_login_verify_code, and that name alone is reported.
    missingId: {
      id = R.id.action_login_account;
      // findViewById searches the whole tree under the root, including the root itself, and a
      // match of another type throws a ClassCastException rather than a null.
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

      // The label is required like the actions, so removing it from the layout makes every bind
      // call throw.
      id = R.id.other_login_label;
      AppCompatTextView otherLoginLabel = rootView.findViewById(id);
      if (otherLoginLabel == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; other root types fail this cast.
      return new LayoutLoginOtherBinding((ConstraintLayout) rootView, actionLoginAccount,
          actionLoginVerifyCode, actionLoginWechat, otherLoginLabel);
    }
    // The message carries the resource name, for example one ending in id/action_login_wechat,
    // taken from the id held at the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
