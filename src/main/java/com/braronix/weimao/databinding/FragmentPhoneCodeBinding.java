/*
 * Binds the fragment_phone_code layout, a ConstraintLayout root holding a progress bar, a login
 * button, a register text view, an smsCode text view and two edit texts for username and verify
 * code. Both inflate overloads end in bind. bind resolves all six children by id in a fixed order
 * and returns a binding only when every one is found; otherwise it throws a NullPointerException
 * naming the first id missing.
 */
package com.braronix.weimao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.braronix.weimao.R;

public final class FragmentPhoneCodeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final AppCompatButton login;

  @NonNull
  public final AppCompatTextView register;

  @NonNull
  public final TextView smsCode;

  @NonNull
  public final AppCompatEditText username;

  @NonNull
  public final AppCompatEditText verifyCode;

  private FragmentPhoneCodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar loading, @NonNull AppCompatButton login,
      @NonNull AppCompatTextView register, @NonNull TextView smsCode,
      @NonNull AppCompatEditText username, @NonNull AppCompatEditText verifyCode) {
    this.rootView = rootView;
    this.loading = loading;
    this.login = login;
    this.register = register;
    this.smsCode = smsCode;
    this.username = username;
    this.verifyCode = verifyCode;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhoneCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhoneCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs layout params here; attaching happens separately below and fails
    // with a NullPointerException if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_phone_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhoneCodeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups go loading, login, register, smsCode, username, verify_code. A layout lacking both
    // smsCode and verify_code reports smsCode, as the break comes at the first failure.
    missingId: {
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

      id = R.id.register;
      AppCompatTextView register = rootView.findViewById(id);
      if (register == null) {
        break missingId;
      }

      // smsCode is typed as TextView, so any TextView subclass under this id binds; a view of
      // another type throws a ClassCastException at this assignment.
      id = R.id.smsCode;
      TextView smsCode = rootView.findViewById(id);
      if (smsCode == null) {
        break missingId;
      }

      id = R.id.username;
      AppCompatEditText username = rootView.findViewById(id);
      if (username == null) {
        break missingId;
      }

      // The layout id is verify_code while the field is verifyCode, so renaming the id in the
      // layout means changing this reference too.
      id = R.id.verify_code;
      AppCompatEditText verifyCode = rootView.findViewById(id);
      if (verifyCode == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new FragmentPhoneCodeBinding((ConstraintLayout) rootView, loading, login, register,
          smsCode, username, verifyCode);
    }
    // The message carries the full resource name, such as one ending in id/verify_code, taken from
    // the id held at the moment of the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
