/*
 * Turns the activity_support_ticket layout into one holder for its 18 views: header and status
 * texts, the message list and its empty text, the composer card with message field, attach, send
 * and attachment preview, and the closed-state card with its texts and button. The inflate
 * overloads produce the root and call bind, which resolves the children one by one in alphabetical
 * id order. The holder is filled only when every child is found, so a caller can use any field
 * without null checks. Showing one card or the other is left to the caller; this class only holds
 * references.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.belvetec.ang.R;

public final class ActivitySupportTicketBinding implements ViewBinding {
  /**
   * Narrowed to ConstraintLayout, the type bind casts the given root to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds both cards; bind finds them separately, so nesting inside this container is not required
   * for the lookup.
   */
  @NonNull
  public final FrameLayout bottomContainer;

  @NonNull
  public final MaterialButton btnAttach;

  @NonNull
  public final MaterialButton btnNewTicketClosed;

  @NonNull
  public final ImageView btnRemoveAttachment;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialCardView cardClosedState;

  @NonNull
  public final MaterialCardView cardComposer;

  @NonNull
  public final TextInputEditText etMessage;

  /**
   * Uses the same R.id.header_row constant as the support list layout; lookups are scoped to each
   * root, so the two layouts do not clash.
   */
  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final ImageView ivAttachmentPreview;

  @NonNull
  public final LinearLayout layoutAttachmentPreview;

  @NonNull
  public final RecyclerView recyclerMessages;

  @NonNull
  public final TextView tvAttachmentName;

  @NonNull
  public final TextView tvClosedStateMessage;

  @NonNull
  public final TextView tvClosedStateTitle;

  @NonNull
  public final TextView tvEmptyMessages;

  /**
   * Same id constant as the status text in the reward layout; each binding resolves it only within
   * its own tree.
   */
  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubject;

  private ActivitySupportTicketBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bottomContainer, @NonNull MaterialButton btnAttach,
      @NonNull MaterialButton btnNewTicketClosed, @NonNull ImageView btnRemoveAttachment,
      @NonNull MaterialButton btnSend, @NonNull MaterialCardView cardClosedState,
      @NonNull MaterialCardView cardComposer, @NonNull TextInputEditText etMessage,
      @NonNull LinearLayout headerRow, @NonNull ImageView ivAttachmentPreview,
      @NonNull LinearLayout layoutAttachmentPreview, @NonNull RecyclerView recyclerMessages,
      @NonNull TextView tvAttachmentName, @NonNull TextView tvClosedStateMessage,
      @NonNull TextView tvClosedStateTitle, @NonNull TextView tvEmptyMessages,
      @NonNull TextView tvStatus, @NonNull TextView tvSubject) {
    // Arguments are positional, and many share a type (seven TextViews, three MaterialButtons, two
    // cards, two LinearLayouts), so swapped arguments would compile and still bind the wrong
    // views.
    this.rootView = rootView;
    this.bottomContainer = bottomContainer;
    this.btnAttach = btnAttach;
    this.btnNewTicketClosed = btnNewTicketClosed;
    this.btnRemoveAttachment = btnRemoveAttachment;
    this.btnSend = btnSend;
    this.cardClosedState = cardClosedState;
    this.cardComposer = cardComposer;
    this.etMessage = etMessage;
    this.headerRow = headerRow;
    this.ivAttachmentPreview = ivAttachmentPreview;
    this.layoutAttachmentPreview = layoutAttachmentPreview;
    this.recyclerMessages = recyclerMessages;
    this.tvAttachmentName = tvAttachmentName;
    this.tvClosedStateMessage = tvClosedStateMessage;
    this.tvClosedStateTitle = tvClosedStateTitle;
    this.tvEmptyMessages = tvEmptyMessages;
    this.tvStatus = tvStatus;
    this.tvSubject = tvSubject;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportTicketBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds an unattached root with no parent layout params, for use as an activity content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the layout root, which bind casts to
    // ConstraintLayout.
    View root = inflater.inflate(R.layout.activity_support_ticket, parent, false);
    // A true attachToParent with a null parent fails here, after inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportTicketBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first of the 18 ids missing in alphabetical order is reported. Example: with btn_send
    // and tv_subject both absent, the fifth check breaks out and the message names btn_send.
    missingId: {
      id = R.id.bottom_container;
      FrameLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = R.id.btn_attach;
      MaterialButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btn_new_ticket_closed;
      MaterialButton btnNewTicketClosed = ViewBindings.findChildViewById(rootView, id);
      if (btnNewTicketClosed == null) {
        break missingId;
      }

      id = R.id.btn_remove_attachment;
      // Read as an ImageView although named as a button; the variable type, not the name, decides
      // the cast applied to the found view.
      ImageView btnRemoveAttachment = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveAttachment == null) {
        break missingId;
      }

      id = R.id.btn_send;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.card_closed_state;
      MaterialCardView cardClosedState = ViewBindings.findChildViewById(rootView, id);
      if (cardClosedState == null) {
        break missingId;
      }

      id = R.id.card_composer;
      MaterialCardView cardComposer = ViewBindings.findChildViewById(rootView, id);
      if (cardComposer == null) {
        break missingId;
      }

      id = R.id.et_message;
      // Typed as TextInputEditText, so the view under et_message must be that class or a subclass.
      TextInputEditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.header_row;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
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

      id = R.id.recycler_messages;
      RecyclerView recyclerMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMessages == null) {
        break missingId;
      }

      id = R.id.tv_attachment_name;
      TextView tvAttachmentName = ViewBindings.findChildViewById(rootView, id);
      if (tvAttachmentName == null) {
        break missingId;
      }

      id = R.id.tv_closed_state_message;
      TextView tvClosedStateMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvClosedStateMessage == null) {
        break missingId;
      }

      id = R.id.tv_closed_state_title;
      TextView tvClosedStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvClosedStateTitle == null) {
        break missingId;
      }

      id = R.id.tv_empty_messages;
      TextView tvEmptyMessages = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyMessages == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_subject;
      TextView tvSubject = ViewBindings.findChildViewById(rootView, id);
      if (tvSubject == null) {
        break missingId;
      }

      // Constructed only after all 18 lookups succeed; the cast of the root happens last, so a
      // wrong root type shows up only when every child exists.
      return new ActivitySupportTicketBinding((ConstraintLayout) rootView, bottomContainer,
          btnAttach, btnNewTicketClosed, btnRemoveAttachment, btnSend, cardClosedState,
          cardComposer, etMessage, headerRow, ivAttachmentPreview, layoutAttachmentPreview,
          recyclerMessages, tvAttachmentName, tvClosedStateMessage, tvClosedStateTitle,
          tvEmptyMessages, tvStatus, tvSubject);
    }
    // The resource name comes from the root's resources, and the block is left only through the
    // return above or this throw.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
