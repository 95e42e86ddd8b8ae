/*
 * Binds the dialog_privacy_guide layout, a ConstraintLayout root holding an agree button, a scroll
 * view and three text views for the title, the content and cancel. Both inflate overloads end in
 * bind, which resolves the five children by id against the root. It builds the binding only once
 * all five are found; otherwise it throws a NullPointerException naming the first missing id.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

public final class DialogPrivacyGuideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton agreeButton;

  @NonNull
  public final AppCompatTextView cancel;

  @NonNull
  public final AppCompatTextView content;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final AppCompatTextView title;

  private DialogPrivacyGuideBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton agreeButton, @NonNull AppCompatTextView cancel,
      @NonNull AppCompatTextView content, @NonNull ScrollView scroll,
      @NonNull AppCompatTextView title) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.cancel = cancel;
    this.content = content;
    this.scroll = scroll;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPrivacyGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPrivacyGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater takes parent only for layout params; attaching happens below, so a true
    // attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_privacy_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPrivacyGuideBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The ids are tried in the order agreeButton, cancel, content, scroll, title. For example, a
    // layout lacking both scroll and title breaks at scroll, and the message names only scroll.
    missingId: {
      id = R.id.agreeButton;
      // findViewById searches the root and all its descendants. A view with this id that is not an
      // AppCompatButton fails with a ClassCastException at this assignment, not with a null.
      AppCompatButton agreeButton = rootView.findViewById(id);
      if (agreeButton == null) {
        break missingId;
      }

      id = R.id.cancel;
      AppCompatTextView cancel = rootView.findViewById(id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.content;
      AppCompatTextView content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = rootView.findViewById(id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.title;
      AppCompatTextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // All five lookups have succeeded at this point; the cast still requires the root to be a
      // ConstraintLayout.
      return new DialogPrivacyGuideBinding((ConstraintLayout) rootView, agreeButton, cancel,
          content, scroll, title);
    }
    // getResourceName gives the id's full name ending in id/ and the entry, such as id/scroll, so
    // the message points at the layout entry rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
