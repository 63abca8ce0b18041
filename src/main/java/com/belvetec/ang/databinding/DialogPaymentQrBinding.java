/*
 * Binds the payment QR dialog layout, holding references to its close and new buttons, an
 * ImageView, a ProgressBar and four TextViews under a LinearLayout root. Inflating through either
 * inflate overload ends in bind, which looks up the eight children one after another and hands
 * them to the private constructor. If any child is absent, no binding is built and bind throws
 * NullPointerException naming the first missing id.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class DialogPaymentQrBinding implements ViewBinding {
  /**
   * Top of the dialog tree; getRoot returns it typed as LinearLayout, and bind's cast requires the
   * root to be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnQrClose;

  @NonNull
  public final MaterialButton btnQrNew;

  @NonNull
  public final ImageView ivQr;

  @NonNull
  public final ProgressBar pbQrWait;

  @NonNull
  public final TextView tvQrHint;

  @NonNull
  public final TextView tvQrLink;

  @NonNull
  public final TextView tvQrStatus;

  @NonNull
  public final TextView tvQrTitle;

  /**
   * Called only by bind, after each argument has passed its null check; the final fields keep a
   * binding tied to the same views for its whole life.
   */
  private DialogPaymentQrBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnQrClose, @NonNull MaterialButton btnQrNew, @NonNull ImageView ivQr,
      @NonNull ProgressBar pbQrWait, @NonNull TextView tvQrHint, @NonNull TextView tvQrLink,
      @NonNull TextView tvQrStatus, @NonNull TextView tvQrTitle) {
    this.rootView = rootView;
    this.btnQrClose = btnQrClose;
    this.btnQrNew = btnQrNew;
    this.ivQr = ivQr;
    this.pbQrWait = pbQrWait;
    this.tvQrHint = tvQrHint;
    this.tvQrLink = tvQrLink;
    this.tvQrStatus = tvQrStatus;
    this.tvQrTitle = tvQrTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPaymentQrBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is inflated without container layout params and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPaymentQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the dialog root rather than parent, so bind
    // receives the tree it searches.
    View root = inflater.inflate(R.layout.dialog_payment_qr, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, which then needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPaymentQrBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // Success returns from inside the block; the statements after it run only after a break, with
    // id naming the lookup that failed.
    missingId: {
      id = R.id.btn_qr_close;
      MaterialButton btnQrClose = ViewBindings.findChildViewById(rootView, id);
      if (btnQrClose == null) {
        break missingId;
      }

      id = R.id.btn_qr_new;
      MaterialButton btnQrNew = ViewBindings.findChildViewById(rootView, id);
      if (btnQrNew == null) {
        break missingId;
      }

      id = R.id.iv_qr;
      // Each lookup searches beneath rootView by id; a null result ends the block here with id
      // still set to iv_qr.
      ImageView ivQr = ViewBindings.findChildViewById(rootView, id);
      if (ivQr == null) {
        break missingId;
      }

      id = R.id.pb_qr_wait;
      ProgressBar pbQrWait = ViewBindings.findChildViewById(rootView, id);
      if (pbQrWait == null) {
        break missingId;
      }

      id = R.id.tv_qr_hint;
      TextView tvQrHint = ViewBindings.findChildViewById(rootView, id);
      if (tvQrHint == null) {
        break missingId;
      }

      id = R.id.tv_qr_link;
      TextView tvQrLink = ViewBindings.findChildViewById(rootView, id);
      if (tvQrLink == null) {
        break missingId;
      }

      id = R.id.tv_qr_status;
      TextView tvQrStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvQrStatus == null) {
        break missingId;
      }

      id = R.id.tv_qr_title;
      TextView tvQrTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvQrTitle == null) {
        break missingId;
      }

      // The root cast needs a LinearLayout; any other root type throws ClassCastException here
      // even after all eight lookups pass.
      return new DialogPaymentQrBinding((LinearLayout) rootView, btnQrClose, btnQrNew, ivQr,
          pbQrWait, tvQrHint, tvQrLink, tvQrStatus, tvQrTitle);
    }
    // With btn_qr_close present but btn_qr_new absent, id holds the btn_qr_new id when the break
    // happens, and getResourceName turns it into the full resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
