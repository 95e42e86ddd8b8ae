/*
 * Inflates activity_build and gathers its two SwitchCompat views and toolbar into final fields,
 * with the LinearLayout root as the binding's root. Both inflate forms pass the inflated root to
 * bind, which looks each view up by id; the first missing one ends the lookup with a
 * NullPointerException naming its resource, otherwise the constructor stores all of them.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

/**
 * Binds the toolbar and the two debug switches of activity_build.
 */
public final class ActivityBuildBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat debugSwitch;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final SwitchCompat webviewDebugSwitch;

  private ActivityBuildBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat debugSwitch,
      @NonNull Toolbar toolbar, @NonNull SwitchCompat webviewDebugSwitch) {
    this.rootView = rootView;
    this.debugSwitch = debugSwitch;
    this.toolbar = toolbar;
    this.webviewDebugSwitch = webviewDebugSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBuildBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the root returned is the layout's own root; it is added to the
    // parent afterwards, and only if attachToParent is set.
    View root = inflater.inflate(R.layout.activity_build, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBuildBinding bind(@NonNull View rootView) {
    int id;
    // A lookup that returns null breaks out of this block with id still naming that view, so the
    // message after the block reports it.
    missingId: {
      // Views are looked up as debug switch, toolbar, then WebView debug switch; only the first
      // missing one is reported.
      id = R.id.debug_switch;
      SwitchCompat debugSwitch = rootView.findViewById(id);
      if (debugSwitch == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webview_debug_switch;
      SwitchCompat webviewDebugSwitch = rootView.findViewById(id);
      if (webviewDebugSwitch == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails the cast with ClassCastException.
      return new ActivityBuildBinding((LinearLayout) rootView, debugSwitch, toolbar,
          webviewDebugSwitch);
    }
    // The resource name of the missing id forms the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
