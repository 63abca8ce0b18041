/*
 * Binds the review prompt dialog, whose root is a MaterialCardView holding two MaterialButtons, a
 * title and a description. Either inflate overload builds the tree and calls bind, which looks up
 * the four children in order and passes them to the private constructor. A tree missing any of
 * them makes bind throw NullPointerException naming the first absent id, so no partly filled
 * binding is ever returned.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class DialogReviewPromptBinding implements ViewBinding {
  /**
   * The root is a MaterialCardView, so getRoot returns the card itself rather than a plain layout;
   * bind casts the incoming view to this type.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnReviewLater;

  @NonNull
  public final MaterialButton btnReviewNow;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvTitle;

  private DialogReviewPromptBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnReviewLater, @NonNull MaterialButton btnReviewNow,
      @NonNull TextView tvDescription, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnReviewLater = btnReviewLater;
    this.btnReviewNow = btnReviewNow;
    this.tvDescription = tvDescription;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReviewPromptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReviewPromptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the card root that bind expects; parent, when
    // non-null, only shapes its layout params.
    View root = inflater.inflate(R.layout.dialog_review_prompt, parent, false);
    if (attachToParent) {
      // Attaching is manual and happens only when attachToParent is true, which then needs a
      // non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReviewPromptBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // Any failed lookup breaks out of this block with id still set to that lookup's id; the
    // success path returns from inside.
    missingId: {
      id = R.id.btn_review_later;
      MaterialButton btnReviewLater = ViewBindings.findChildViewById(rootView, id);
      if (btnReviewLater == null) {
        break missingId;
      }

      id = R.id.btn_review_now;
      MaterialButton btnReviewNow = ViewBindings.findChildViewById(rootView, id);
      if (btnReviewNow == null) {
        break missingId;
      }

      // tv_description and tv_title share their id names with other layouts, but each lookup is
      // confined to rootView, so only this dialog's own views are found.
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

      // A root that is not a MaterialCardView throws ClassCastException here, after all four
      // children were already found.
      return new DialogReviewPromptBinding((MaterialCardView) rootView, btnReviewLater,
          btnReviewNow, tvDescription, tvTitle);
    }
    // For example, a card holding both buttons but no tv_description stops at the third lookup,
    // and the message carries tv_description's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
