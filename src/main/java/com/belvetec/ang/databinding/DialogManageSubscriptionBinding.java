/*
 * Binds the subscription-management dialog layout, exposing its LinearLayout root, a title and a
 * description, two MaterialButtons and a cancel view. Callers either inflate through one of the
 * inflate overloads or pass an already inflated root to bind. bind looks up the five children in
 * turn and the private constructor stores them, so a returned binding has every field set. A tree
 * lacking any of these children makes bind throw NullPointerException with that view's resource
 * name.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class DialogManageSubscriptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as TextView rather than a button class, so callers get only TextView members through it;
   * click listeners still attach through View.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final MaterialButton btnManageSite;

  @NonNull
  public final MaterialButton btnManageTg;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  private DialogManageSubscriptionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancel, @NonNull MaterialButton btnManageSite,
      @NonNull MaterialButton btnManageTg, @NonNull TextView tvDescription,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnManageSite = btnManageSite;
    this.btnManageTg = btnManageTg;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogManageSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogManageSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false argument keeps inflate returning the layout root itself; the root is attached
    // below only when requested.
    View root = inflater.inflate(R.layout.dialog_manage_subscription, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true, which requires parent to be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogManageSubscriptionBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      // The generic lookup casts on assignment; if the view under btn_cancel is not a TextView,
      // ClassCastException is thrown instead of the missing-view error.
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_manage_site;
      MaterialButton btnManageSite = ViewBindings.findChildViewById(rootView, id);
      if (btnManageSite == null) {
        break missingId;
      }

      id = R.id.btn_manage_tg;
      MaterialButton btnManageTg = ViewBindings.findChildViewById(rootView, id);
      if (btnManageTg == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new DialogManageSubscriptionBinding((LinearLayout) rootView, btnCancel, btnManageSite,
          btnManageTg, tvDescription, tvTitle);
    }
    // For example, a tree with btn_cancel and btn_manage_site but no btn_manage_tg stops at the
    // third lookup and reports btn_manage_tg's resource name, whatever the later lookups would
    // have found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
