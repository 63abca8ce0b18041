/*
 * Holds typed references to the views of the app-code screen layout, whose root is a ScrollView: a
 * refresh button and three text views. The inflate overloads build the tree from
 * R.layout.activity_app_code and pass it to bind. bind resolves each child by id and constructs
 * the holder only when all four are present, and getRoot returns the view to display.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivityAppCodeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnRefreshCode;

  @NonNull
  public final TextView tvCodeHint;

  @NonNull
  public final TextView tvCodeValue;

  @NonNull
  public final TextView tvExpiresValue;

  private ActivityAppCodeBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnRefreshCode, @NonNull TextView tvCodeHint,
      @NonNull TextView tvCodeValue, @NonNull TextView tvExpiresValue) {
    this.rootView = rootView;
    this.btnRefreshCode = btnRefreshCode;
    this.tvCodeHint = tvCodeHint;
    this.tvCodeValue = tvCodeValue;
    this.tvExpiresValue = tvExpiresValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; attachment happens only through addView when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_app_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppCodeBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id left at the absent view, so the first missing one in
    // this order, starting with btn_refresh_code, is the one reported.
    missingId: {
      id = R.id.btn_refresh_code;
      MaterialButton btnRefreshCode = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshCode == null) {
        break missingId;
      }

      id = R.id.tv_code_hint;
      TextView tvCodeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeHint == null) {
        break missingId;
      }

      id = R.id.tv_code_value;
      TextView tvCodeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeValue == null) {
        break missingId;
      }

      id = R.id.tv_expires_value;
      TextView tvExpiresValue = ViewBindings.findChildViewById(rootView, id);
      if (tvExpiresValue == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; a different root type throws
      // ClassCastException.
      return new ActivityAppCodeBinding((ScrollView) rootView, btnRefreshCode, tvCodeHint,
          tvCodeValue, tvExpiresValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
