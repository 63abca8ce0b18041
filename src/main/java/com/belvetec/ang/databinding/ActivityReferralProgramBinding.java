/*
 * Binds the activity_referral_program layout, whose root is a ScrollView, to sixteen typed, final
 * view fields. inflate builds the tree and bind fills the fields. bind looks up each id in turn
 * and aborts on the first absent view with a NullPointerException naming that id. The binding sets
 * no text, visibility or listeners, so the caller drives every view after creation. There are two
 * inflate overloads, and both end in bind, so the same lookup rules apply whichever one is used.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

/**
 * These suppressions only silence lint checks and change nothing at run time.
 */
@SuppressWarnings({"StaticFinalField", "UnnecessaryModifier"})
public final class ActivityReferralProgramBinding implements ViewBinding {
  // Private and reachable only through getRoot, which returns it as a ScrollView rather than a
  // plain View.
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnCopyReferral;

  @NonNull
  public final MaterialButton btnShareReferral;

  // Both cards and layoutReferralEnabled are bound unconditionally. The layout must contain each
  // of them, whatever state the screen later shows, or bind throws.
  @NonNull
  public final MaterialCardView cardReferralDisabled;

  @NonNull
  public final MaterialCardView cardReferralHero;

  @NonNull
  public final LinearLayout layoutReferralEnabled;

  @NonNull
  public final TextView tvReferralDisabledMessage;

  @NonNull
  public final TextView tvReferralDisabledTitle;

  @NonNull
  public final TextView tvReferralFriendNote;

  @NonNull
  public final TextView tvReferralHowTitle;

  @NonNull
  public final TextView tvReferralLink;

  @NonNull
  public final TextView tvReferralReward;

  @NonNull
  public final TextView tvReferralStepFriend;

  @NonNull
  public final TextView tvReferralStepReward;

  @NonNull
  public final TextView tvReferralStepShare;

  @NonNull
  public final TextView tvReferralSubtitle;

  @NonNull
  public final TextView tvReferralTitle;

  // Private, so the only way to get an instance is bind, which passes the root plus sixteen views
  // in field order. Several arguments share the type TextView, so swapping two of them would still
  // compile but would bind the wrong views.
  private ActivityReferralProgramBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnCopyReferral, @NonNull MaterialButton btnShareReferral,
      @NonNull MaterialCardView cardReferralDisabled, @NonNull MaterialCardView cardReferralHero,
      @NonNull LinearLayout layoutReferralEnabled, @NonNull TextView tvReferralDisabledMessage,
      @NonNull TextView tvReferralDisabledTitle, @NonNull TextView tvReferralFriendNote,
      @NonNull TextView tvReferralHowTitle, @NonNull TextView tvReferralLink,
      @NonNull TextView tvReferralReward, @NonNull TextView tvReferralStepFriend,
      @NonNull TextView tvReferralStepReward, @NonNull TextView tvReferralStepShare,
      @NonNull TextView tvReferralSubtitle, @NonNull TextView tvReferralTitle) {
    this.rootView = rootView;
    this.btnCopyReferral = btnCopyReferral;
    this.btnShareReferral = btnShareReferral;
    this.cardReferralDisabled = cardReferralDisabled;
    this.cardReferralHero = cardReferralHero;
    this.layoutReferralEnabled = layoutReferralEnabled;
    this.tvReferralDisabledMessage = tvReferralDisabledMessage;
    this.tvReferralDisabledTitle = tvReferralDisabledTitle;
    this.tvReferralFriendNote = tvReferralFriendNote;
    this.tvReferralHowTitle = tvReferralHowTitle;
    this.tvReferralLink = tvReferralLink;
    this.tvReferralReward = tvReferralReward;
    this.tvReferralStepFriend = tvReferralStepFriend;
    this.tvReferralStepReward = tvReferralStepReward;
    this.tvReferralStepShare = tvReferralStepShare;
    this.tvReferralSubtitle = tvReferralSubtitle;
    this.tvReferralTitle = tvReferralTitle;
  }

  // Covariant override: callers get the ScrollView type without casting.
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  // Builds a detached tree with no parent, so the root's own layout params from the XML are not
  // resolved against any container.
  @NonNull
  public static ActivityReferralProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReferralProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attaching is requested. The inflater then only
    // uses parent to create layout params, and the add happens below.
    View root = inflater.inflate(R.layout.activity_referral_program, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws after an attach, the root stays added to parent, since addView has already
    // run.
    return bind(root);
  }

  @NonNull
  public static ActivityReferralProgramBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be named in the exception.
    int id;
    // A break leaves this block and skips the return. Control only reaches the code after the
    // block when some lookup found nothing.
    missingId: {
      // Lookups run in field-name order, not layout order, and the first failure wins. If both
      // btn_share_referral and tv_referral_title are absent, the message names btn_share_referral.
      id = R.id.btn_copy_referral;
      MaterialButton btnCopyReferral = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyReferral == null) {
        break missingId;
      }

      id = R.id.btn_share_referral;
      MaterialButton btnShareReferral = ViewBindings.findChildViewById(rootView, id);
      if (btnShareReferral == null) {
        break missingId;
      }

      id = R.id.card_referral_disabled;
      // The variable's declared type fixes the cast inside the generic lookup. A card id pointing
      // at a different widget class throws a ClassCastException here.
      MaterialCardView cardReferralDisabled = ViewBindings.findChildViewById(rootView, id);
      if (cardReferralDisabled == null) {
        break missingId;
      }

      id = R.id.card_referral_hero;
      MaterialCardView cardReferralHero = ViewBindings.findChildViewById(rootView, id);
      if (cardReferralHero == null) {
        break missingId;
      }

      id = R.id.layout_referral_enabled;
      LinearLayout layoutReferralEnabled = ViewBindings.findChildViewById(rootView, id);
      if (layoutReferralEnabled == null) {
        break missingId;
      }

      id = R.id.tv_referral_disabled_message;
      TextView tvReferralDisabledMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralDisabledMessage == null) {
        break missingId;
      }

      id = R.id.tv_referral_disabled_title;
      TextView tvReferralDisabledTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralDisabledTitle == null) {
        break missingId;
      }

      id = R.id.tv_referral_friend_note;
      TextView tvReferralFriendNote = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralFriendNote == null) {
        break missingId;
      }

      id = R.id.tv_referral_how_title;
      TextView tvReferralHowTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralHowTitle == null) {
        break missingId;
      }

      // Only the view reference is kept. No link text is read or written during binding.
      id = R.id.tv_referral_link;
      TextView tvReferralLink = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralLink == null) {
        break missingId;
      }

      id = R.id.tv_referral_reward;
      TextView tvReferralReward = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralReward == null) {
        break missingId;
      }

      id = R.id.tv_referral_step_friend;
      TextView tvReferralStepFriend = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralStepFriend == null) {
        break missingId;
      }

      id = R.id.tv_referral_step_reward;
      TextView tvReferralStepReward = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralStepReward == null) {
        break missingId;
      }

      id = R.id.tv_referral_step_share;
      TextView tvReferralStepShare = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralStepShare == null) {
        break missingId;
      }

      id = R.id.tv_referral_subtitle;
      TextView tvReferralSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_referral_title;
      TextView tvReferralTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvReferralTitle == null) {
        break missingId;
      }

      // The ScrollView cast comes last, so a tree with a wrong root type but missing children
      // reports the missing child first.
      return new ActivityReferralProgramBinding((ScrollView) rootView, btnCopyReferral,
          btnShareReferral, cardReferralDisabled, cardReferralHero, layoutReferralEnabled,
          tvReferralDisabledMessage, tvReferralDisabledTitle, tvReferralFriendNote,
          tvReferralHowTitle, tvReferralLink, tvReferralReward, tvReferralStepFriend,
          tvReferralStepReward, tvReferralStepShare, tvReferralSubtitle, tvReferralTitle);
    }
    // getResourceName turns the numeric id left by the failing step into its full name, so the
    // message reads as an id name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException signals the missing view, so callers catching other exception types
    // will not intercept it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
