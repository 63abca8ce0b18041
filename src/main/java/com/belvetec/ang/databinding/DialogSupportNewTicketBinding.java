/*
 * Binds the new support ticket dialog, exposing subject and message inputs, an attach button and
 * an attachment preview row with its image, name and remove control under a LinearLayout root. The
 * inflate overloads create the tree and call bind, and bind can also take a root inflated
 * elsewhere. bind looks up the seven children in order and passes them to the private constructor.
 * If any child is absent, bind throws NullPointerException naming the first missing id instead of
 * returning a partial binding.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belvetec.ang.R;

public final class DialogSupportNewTicketBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAttach;

  /**
   * Declared as an ImageView, so callers reach it through ImageView and View members only; click
   * listeners attach through View.
   */
  @NonNull
  public final ImageView btnRemoveAttachment;

  @NonNull
  public final TextInputEditText etMessage;

  @NonNull
  public final TextInputEditText etSubject;

  @NonNull
  public final ImageView ivAttachmentPreview;

  /**
   * bind requires this row to exist in the tree; a row hidden through visibility is still found by
   * id, so hiding it keeps binding working, while removing it from the layout makes bind throw.
   */
  @NonNull
  public final LinearLayout layoutAttachmentPreview;

  @NonNull
  public final TextView tvAttachmentName;

  /**
   * Receives only views that bind has null-checked; the fields are final, so the binding keeps the
   * same views for its life.
   */
  private DialogSupportNewTicketBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAttach, @NonNull ImageView btnRemoveAttachment,
      @NonNull TextInputEditText etMessage, @NonNull TextInputEditText etSubject,
      @NonNull ImageView ivAttachmentPreview, @NonNull LinearLayout layoutAttachmentPreview,
      @NonNull TextView tvAttachmentName) {
    this.rootView = rootView;
    this.btnAttach = btnAttach;
    this.btnRemoveAttachment = btnRemoveAttachment;
    this.etMessage = etMessage;
    this.etSubject = etSubject;
    this.ivAttachmentPreview = ivAttachmentPreview;
    this.layoutAttachmentPreview = layoutAttachmentPreview;
    this.tvAttachmentName = tvAttachmentName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSupportNewTicketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSupportNewTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the dialog root that bind needs; a non-null parent
    // only supplies layout params for it.
    View root = inflater.inflate(R.layout.dialog_support_new_ticket, parent, false);
    if (attachToParent) {
      // Reached only with attachToParent true, which requires parent to be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSupportNewTicketBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // The success path returns inside this block; falling out of it via break leaves id holding
    // the lookup that failed.
    missingId: {
      id = R.id.btn_attach;
      MaterialButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btn_remove_attachment;
      // The generic lookup casts on assignment, so a view of another type under this id throws
      // ClassCastException rather than breaking out.
      ImageView btnRemoveAttachment = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveAttachment == null) {
        break missingId;
      }

      id = R.id.et_message;
      // et_message is checked before et_subject, so when both are absent, the message id is the
      // one reported.
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.et_subject;
      TextInputEditText etSubject = ViewBindings.findChildViewById(rootView, id);
      if (etSubject == null) {
        break missingId;
      }

      id = R.id.iv_attachment_preview;
      ImageView ivAttachmentPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivAttachmentPreview == null) {
        break missingId;
      }

      id = R.id.layout_attachment_preview;
      LinearLayout layoutAttachmentPreview = ViewBindings.findChildViewById(rootView, id);
      if (layoutAttachmentPreview == null) {
        break missingId;
      }

      id = R.id.tv_attachment_name;
      TextView tvAttachmentName = ViewBindings.findChildViewById(rootView, id);
      if (tvAttachmentName == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout; another root type throws ClassCastException here
      // even after all seven children were found.
      return new DialogSupportNewTicketBinding((LinearLayout) rootView, btnAttach, btnRemoveAttachment,
          etMessage, etSubject, ivAttachmentPreview, layoutAttachmentPreview, tvAttachmentName);
    }
    // getResourceName turns the failing numeric id into its full resource name; for example, a
    // tree without btn_attach fails on the first lookup and reports btn_attach, whatever else is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
