/*
 * Binds the item_support_message layout, whose root is a FrameLayout holding a card bubble, an
 * image view and two text views. The card is a child found by ID, so all four fields go through
 * the same null check. bind either returns with every field set or throws, naming the first absent
 * view.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class ItemSupportMessageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView cardBubble;

  @NonNull
  public final ImageView ivAttachment;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTime;

  private ItemSupportMessageBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView cardBubble, @NonNull ImageView ivAttachment,
      @NonNull TextView tvContent, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.cardBubble = cardBubble;
    this.ivAttachment = ivAttachment;
    this.tvContent = tvContent;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the outer frame, not cardBubble. Code that styles or positions the bubble needs that
    // field instead.
    return rootView;
  }

  @NonNull
  public static ItemSupportMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSupportMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_support_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSupportMessageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // No cast happens before the lookups, so a missing card_bubble is reported by its ID rather
      // than as a cast failure.
      id = R.id.card_bubble;
      MaterialCardView cardBubble = ViewBindings.findChildViewById(rootView, id);
      if (cardBubble == null) {
        break missingId;
      }

      id = R.id.iv_attachment;
      ImageView ivAttachment = ViewBindings.findChildViewById(rootView, id);
      if (ivAttachment == null) {
        break missingId;
      }

      id = R.id.tv_content;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // The FrameLayout cast comes only after all lookups succeed. A layout with a different root
      // type therefore passes every check and then throws ClassCastException here.
      return new ItemSupportMessageBinding((FrameLayout) rootView, cardBubble, ivAttachment,
          tvContent, tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if tv_content were absent, the message would end with that view's full resource
    // name, because id was last set just before its lookup.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
