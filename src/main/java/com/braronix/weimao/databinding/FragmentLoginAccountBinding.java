/*
 * Exposes the views of the fragment_login_account layout: username and password fields, a button
 * to show the password, a login button, a progress bar, and text views for forgotten password and
 * registration. Both inflate overloads delegate to bind. bind treats the root itself as container
 * and then resolves seven children by id in a fixed order. Any missing child stops binding with a
 * NullPointerException that names it, so no field of a returned binding is null.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

public final class FragmentLoginAccountBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final AppCompatTextView forgetPassword;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final AppCompatButton login;

  @NonNull
  public final EditText password;

  @NonNull
  public final AppCompatTextView register;

  @NonNull
  public final AppCompatImageView showPassword;

  @NonNull
  public final AppCompatEditText username;

  private FragmentLoginAccountBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull AppCompatTextView forgetPassword,
      @NonNull ProgressBar loading, @NonNull AppCompatButton login, @NonNull EditText password,
      @NonNull AppCompatTextView register, @NonNull AppCompatImageView showPassword,
      @NonNull AppCompatEditText username) {
    this.rootView = rootView;
    this.container = container;
    this.forgetPassword = forgetPassword;
    this.loading = loading;
    this.login = login;
    this.password = password;
    this.register = register;
    this.showPassword = showPassword;
    this.username = username;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root from the parent's layout params
    // without attaching it; the addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_login_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginAccountBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // container is the root cast, not a lookup, so container and getRoot return the same view. A
      // root that is not a ConstraintLayout throws a ClassCastException here, before any id is
      // checked.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // Lookups run in the order forgetPassword, loading, login, password, register,
      // show_password, username; if several are absent, the message names the earliest in this
      // order.
      id = R.id.forgetPassword;
      AppCompatTextView forgetPassword = rootView.findViewById(id);
      if (forgetPassword == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = rootView.findViewById(id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.login;
      AppCompatButton login = rootView.findViewById(id);
      if (login == null) {
        break missingId;
      }

      id = R.id.password;
      // password is typed as plain EditText while username is AppCompatEditText; whatever view has
      // this id must be an EditText or a subclass, or the assignment throws a ClassCastException.
      EditText password = rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.register;
      AppCompatTextView register = rootView.findViewById(id);
      if (register == null) {
        break missingId;
      }

      // The layout id is show_password while the field is showPassword; the R.id name here must
      // follow the layout if that id is renamed.
      id = R.id.show_password;
      AppCompatImageView showPassword = rootView.findViewById(id);
      if (showPassword == null) {
        break missingId;
      }

      id = R.id.username;
      AppCompatEditText username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      // Casting rootView again yields the same object already held in container.
      return new FragmentLoginAccountBinding((ConstraintLayout) rootView, container, forgetPassword,
          loading, login, password, register, showPassword, username);
    }
    // For example, with show_password absent the thrown message ends in id/show_password, since id
    // was last set on that line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
