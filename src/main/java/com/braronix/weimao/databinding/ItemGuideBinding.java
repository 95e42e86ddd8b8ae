/*
 * Gives typed access to the item_guide layout: a RelativeLayout root with an image and two
 * RTextView widgets from the com.ruffian library, nextTV and skipTV. Both inflate overloads
 * delegate to bind. bind resolves the three children by id in a fixed order and either returns a
 * binding with all of them or throws a NullPointerException naming the first absent id.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.ruffian.library.widget.RTextView;
import com.braronix.weimao.R;

public final class ItemGuideBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView itemImg;

  @NonNull
  public final RTextView nextTV;

  @NonNull
  public final RTextView skipTV;

  private ItemGuideBinding(@NonNull RelativeLayout rootView, @NonNull ImageView itemImg,
      @NonNull RTextView nextTV, @NonNull RTextView skipTV) {
    this.rootView = rootView;
    this.itemImg = itemImg;
    this.nextTV = nextTV;
    this.skipTV = skipTV;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root the parent's layout params;
    // attachToParent true then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuideBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The order is itemImg, nextTV, skipTV; with nextTV and skipTV both missing, only nextTV
    // appears in the message.
    missingId: {
      id = R.id.itemImg;
      ImageView itemImg = rootView.findViewById(id);
      if (itemImg == null) {
        break missingId;
      }

      id = R.id.nextTV;
      // The view under this id must be an RTextView or a subclass; a plain TextView here throws a
      // ClassCastException on assignment instead of breaking out.
      RTextView nextTV = rootView.findViewById(id);
      if (nextTV == null) {
        break missingId;
      }

      id = R.id.skipTV;
      RTextView skipTV = rootView.findViewById(id);
      if (skipTV == null) {
        break missingId;
      }

      // The root must be a RelativeLayout for this cast to succeed.
      return new ItemGuideBinding((RelativeLayout) rootView, itemImg, nextTV, skipTV);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
