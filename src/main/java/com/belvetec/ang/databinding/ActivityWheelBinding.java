/*
 * Wraps the wheel screen's view tree, built from layout activity_wheel, in an object that holds a
 * typed, non-null reference to each named child, so callers reach views through fields instead of
 * repeated id lookups. Both inflate overloads build the tree and hand its root to bind, and bind
 * can also be called directly on a root inflated elsewhere. bind finds every child and passes them
 * to the private constructor, which stores them in final fields. A binding is either complete or
 * not made at all: if any child is absent, bind throws NullPointerException naming the first
 * missing id.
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
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;
import com.belvetec.ang.ui.WheelDialView;

/**
 * Instances come only from bind, because the constructor is private; every field points into the
 * same tree that getRoot returns.
 */
public final class ActivityWheelBinding implements ViewBinding {
  /**
   * Top of the inflated layout; bind requires it to be a ScrollView and casts it before storing it
   * here.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBonuses;

  @NonNull
  public final MaterialButton btnCopyCode;

  @NonNull
  public final MaterialButton btnSpin;

  @NonNull
  public final MaterialCardView cardHistory;

  @NonNull
  public final MaterialCardView cardPendingPrize;

  @NonNull
  public final LinearLayout layoutPromoRow;

  @NonNull
  public final LinearLayout layoutWheelRemind;

  @NonNull
  public final LinearLayout layoutWheelRoot;

  /**
   * Same object as rootView: bind takes it from the root itself rather than from a child lookup.
   */
  @NonNull
  public final ScrollView scrollWheel;

  @NonNull
  public final SwitchCompat switchWheelRemind;

  @NonNull
  public final TextView tvCurrentBonus;

  @NonNull
  public final TextView tvPrizeDescription;

  @NonNull
  public final TextView tvPrizeExpires;

  @NonNull
  public final TextView tvPromoCode;

  @NonNull
  public final TextView tvPromoHint;

  @NonNull
  public final WheelDialView wheelDial;

  /**
   * Receives views that bind has already found and null-checked; it does no lookups or checks of
   * its own.
   */
  private ActivityWheelBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBonuses,
      @NonNull MaterialButton btnCopyCode, @NonNull MaterialButton btnSpin,
      @NonNull MaterialCardView cardHistory, @NonNull MaterialCardView cardPendingPrize,
      @NonNull LinearLayout layoutPromoRow, @NonNull LinearLayout layoutWheelRemind,
      @NonNull LinearLayout layoutWheelRoot, @NonNull ScrollView scrollWheel,
      @NonNull SwitchCompat switchWheelRemind, @NonNull TextView tvCurrentBonus,
      @NonNull TextView tvPrizeDescription, @NonNull TextView tvPrizeExpires,
      @NonNull TextView tvPromoCode, @NonNull TextView tvPromoHint,
      @NonNull WheelDialView wheelDial) {
    this.rootView = rootView;
    this.btnBonuses = btnBonuses;
    this.btnCopyCode = btnCopyCode;
    this.btnSpin = btnSpin;
    this.cardHistory = cardHistory;
    this.cardPendingPrize = cardPendingPrize;
    this.layoutPromoRow = layoutPromoRow;
    this.layoutWheelRemind = layoutWheelRemind;
    this.layoutWheelRoot = layoutWheelRoot;
    this.scrollWheel = scrollWheel;
    this.switchWheelRemind = switchWheelRemind;
    this.tvCurrentBonus = tvCurrentBonus;
    this.tvPrizeDescription = tvPrizeDescription;
    this.tvPrizeExpires = tvPrizeExpires;
    this.tvPromoCode = tvPromoCode;
    this.tvPromoHint = tvPromoHint;
    this.wheelDial = wheelDial;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is inflated without a container's layout params and is returned
   * detached, leaving attachment to the caller.
   */
  @NonNull
  public static ActivityWheelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWheelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false for attachToRoot makes inflate return the layout's own root instead of parent,
    // which is what bind needs; a non-null parent still supplies layout params for that root.
    View root = inflater.inflate(R.layout.activity_wheel, parent, false);
    // Attaching is done by hand after inflating, so attachToParent set to true requires a non-null
    // parent for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWheelBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // A successful run returns from inside this block, so the code after it is reached only
    // through a break, with id holding the lookup that failed.
    missingId: {
      id = R.id.btn_bonuses;
      // findChildViewById is generic, so its result is cast to MaterialButton on assignment; a
      // view of another type under this id throws ClassCastException instead of breaking out.
      MaterialButton btnBonuses = ViewBindings.findChildViewById(rootView, id);
      if (btnBonuses == null) {
        break missingId;
      }

      id = R.id.btn_copy_code;
      MaterialButton btnCopyCode = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyCode == null) {
        break missingId;
      }

      id = R.id.btn_spin;
      MaterialButton btnSpin = ViewBindings.findChildViewById(rootView, id);
      if (btnSpin == null) {
        break missingId;
      }

      id = R.id.card_history;
      MaterialCardView cardHistory = ViewBindings.findChildViewById(rootView, id);
      if (cardHistory == null) {
        break missingId;
      }

      id = R.id.card_pending_prize;
      MaterialCardView cardPendingPrize = ViewBindings.findChildViewById(rootView, id);
      if (cardPendingPrize == null) {
        break missingId;
      }

      id = R.id.layout_promo_row;
      LinearLayout layoutPromoRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutPromoRow == null) {
        break missingId;
      }

      id = R.id.layout_wheel_remind;
      LinearLayout layoutWheelRemind = ViewBindings.findChildViewById(rootView, id);
      if (layoutWheelRemind == null) {
        break missingId;
      }

      id = R.id.layout_wheel_root;
      LinearLayout layoutWheelRoot = ViewBindings.findChildViewById(rootView, id);
      if (layoutWheelRoot == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so no id is checked here; a root that is not a
      // ScrollView throws ClassCastException at this point, before the remaining lookups run.
      ScrollView scrollWheel = (ScrollView) rootView;

      id = R.id.switch_wheel_remind;
      SwitchCompat switchWheelRemind = ViewBindings.findChildViewById(rootView, id);
      if (switchWheelRemind == null) {
        break missingId;
      }

      id = R.id.tv_current_bonus;
      TextView tvCurrentBonus = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentBonus == null) {
        break missingId;
      }

      id = R.id.tv_prize_description;
      TextView tvPrizeDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvPrizeDescription == null) {
        break missingId;
      }

      id = R.id.tv_prize_expires;
      TextView tvPrizeExpires = ViewBindings.findChildViewById(rootView, id);
      if (tvPrizeExpires == null) {
        break missingId;
      }

      id = R.id.tv_promo_code;
      TextView tvPromoCode = ViewBindings.findChildViewById(rootView, id);
      if (tvPromoCode == null) {
        break missingId;
      }

      id = R.id.tv_promo_hint;
      TextView tvPromoHint = ViewBindings.findChildViewById(rootView, id);
      if (tvPromoHint == null) {
        break missingId;
      }

      id = R.id.wheel_dial;
      WheelDialView wheelDial = ViewBindings.findChildViewById(rootView, id);
      if (wheelDial == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded; rootView is passed twice, once as the
      // root and once as scrollWheel.
      return new ActivityWheelBinding((ScrollView) rootView, btnBonuses, btnCopyCode, btnSpin,
          cardHistory, cardPendingPrize, layoutPromoRow, layoutWheelRemind, layoutWheelRoot,
          scrollWheel, switchWheelRemind, tvCurrentBonus, tvPrizeDescription, tvPrizeExpires,
          tvPromoCode, tvPromoHint, wheelDial);
    }
    // getResourceName turns the numeric id into its full resource name so the message identifies
    // the view; for example, a tree that has btn_bonuses and btn_copy_code but lacks btn_spin
    // stops at the third lookup and reports btn_spin, even if later ids are absent too.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a binding with an unset
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
