/*
 * Binds the item_support_ticket card to four text views: subject, status, meta line and unread
 * marker. The static factories are the only entry points. inflate creates the view and hands it to
 * bind. bind resolves the text views in a fixed order and builds the instance only after all four
 * are found.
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

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class ItemSupportTicketBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Refers to the same view as rootView and getRoot. It is typed as a card so callers can set card
   * properties without a cast.
   */
  @NonNull
  public final MaterialCardView cardRoot;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSubject;

  @NonNull
  public final TextView tvUnread;

  private ItemSupportTicketBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardRoot, @NonNull TextView tvMeta, @NonNull TextView tvStatus,
      @NonNull TextView tvSubject, @NonNull TextView tvUnread) {
    this.rootView = rootView;
    this.cardRoot = cardRoot;
    this.tvMeta = tvMeta;
    this.tvStatus = tvStatus;
    this.tvSubject = tvSubject;
    this.tvUnread = tvUnread;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSupportTicketBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false). The card comes back unattached and without
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSupportTicketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_support_ticket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSupportTicketBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast happens before any lookup, so a root that is not a card fails with
      // ClassCastException even when every ID is present.
      MaterialCardView cardRoot = (MaterialCardView) rootView;

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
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

      // Last check. If only tv_unread is missing, the three earlier lookups succeed and the
      // exception names tv_unread.
      id = R.id.tv_unread;
      TextView tvUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvUnread == null) {
        break missingId;
      }

      // rootView is cast a second time for the constructor, yielding the same object already held
      // in cardRoot.
      return new ItemSupportTicketBinding((MaterialCardView) rootView, cardRoot, tvMeta, tvStatus,
          tvSubject, tvUnread);
    }
    // getResourceName turns the numeric ID into a readable name, so the error shows which view is
    // absent rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
