/*
 * Binds the one-key-login overlay layout, whose root is a FrameLayout, to a holder that exposes
 * that root and its other-login label. The inflate overloads inflate the layout without attaching
 * it, add it to the parent when asked, then pass the root to bind. bind looks up the label and
 * throws if it is absent.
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

public final class LayoutOnekeyLoginNewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatTextView otherLoginLabel;

  private LayoutOnekeyLoginNewBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatTextView otherLoginLabel) {
    this.rootView = rootView;
    this.otherLoginLabel = otherLoginLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutOnekeyLoginNewBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the inflated root gets no layout params from any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutOnekeyLoginNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the layout's own root comes back rather than the
    // parent; the addView call below does the attaching when requested.
    View root = inflater.inflate(R.layout.layout_onekey_login_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutOnekeyLoginNewBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a failed lookup jump past the constructor to the error path, with id
    // still holding the view that was not found.
    missingId: {
      id = R.id.other_login_label;
      AppCompatTextView otherLoginLabel = rootView.findViewById(id);
      if (otherLoginLabel == null) {
        break missingId;
      }

      // The cast requires the given root to be this layout's FrameLayout; any other view type
      // throws ClassCastException.
      return new LayoutOnekeyLoginNewBinding((FrameLayout) rootView, otherLoginLabel);
    }
    // Turns the numeric id into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
