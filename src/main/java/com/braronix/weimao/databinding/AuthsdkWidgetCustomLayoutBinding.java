/*
 * Wraps the authsdk_widget_custom_layout layout, whose root FrameLayout is also exposed as
 * flyContainer, so both fields refer to the same view. Each inflate overload ends in bind, which
 * only checks and casts the root and does no child lookups.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

public final class AuthsdkWidgetCustomLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout flyContainer;

  private AuthsdkWidgetCustomLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout flyContainer) {
    this.rootView = rootView;
    this.flyContainer = flyContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthsdkWidgetCustomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthsdkWidgetCustomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params; attaching happens below, so attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.authsdk_widget_custom_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthsdkWidgetCustomLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No lookup is needed because the container is the root itself; a root that is not a
    // FrameLayout fails this cast with a ClassCastException.
    FrameLayout flyContainer = (FrameLayout) rootView;

    return new AuthsdkWidgetCustomLayoutBinding((FrameLayout) rootView, flyContainer);
  }
}
