/*
 * Holds typed references into the activity_splash layout: a RelativeLayout root and the CubePager
 * inside it. Both inflate overloads end in bind, and callers may also pass an existing view tree
 * straight to bind. bind looks up the required child by id and throws rather than return a binding
 * with a null field.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;
import com.braronix.weimao.view.CubePager;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CubePager cubePager;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView, @NonNull CubePager cubePager) {
    this.rootView = rootView;
    this.cubePager = cubePager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from it, and attaching
    // happens below instead. When attachToParent is true, parent must be non-null or addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id always holds the last id tried, so after a break getResourceName turns it into a readable
    // name such as one ending in id/cubePager.
    missingId: {
      id = R.id.cubePager;
      CubePager cubePager = rootView.findViewById(id);
      if (cubePager == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivitySplashBinding((RelativeLayout) rootView, cubePager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
