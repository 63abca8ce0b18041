/*
 * Binds the views of the activity_bonus layout to typed fields, so callers can reach each widget
 * without their own findViewById calls. Either inflate overload builds the view tree from that
 * layout and passes its root to bind. bind can also be called directly on a tree inflated
 * elsewhere. It looks up every listed id beneath the root and fails at once if any is absent.
 * Every field is final and assigned once in the private constructor, so any binding that exists
 * holds all twenty widgets plus the ScrollView root.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityBonusBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as ScrollView because
   * bind casts the given root to that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnEarnBonus;

  @NonNull
  public final MaterialButton btnLinkTelegramBonus;

  @NonNull
  public final MaterialButton btnModeExtend;

  @NonNull
  public final MaterialButton btnModeNew;

  @NonNull
  public final MaterialButton btnOpenWheel;

  /**
   * Declared as a plain TextView rather than a MaterialButton, so the layout may put any TextView
   * subclass under this id.
   */
  @NonNull
  public final TextView btnPickKey;

  @NonNull
  public final MaterialButton btnSpendBonus;

  @NonNull
  public final MaterialCardView cardBonusUnlinked;

  @NonNull
  public final EditText etBonusAmount;

  @NonNull
  public final LinearLayout layoutBonusLinked;

  @NonNull
  public final LinearLayout layoutBonusRoot;

  @NonNull
  public final LinearLayout layoutSelectedKey;

  @NonNull
  public final LinearLayout toggleBonusModes;

  @NonNull
  public final TextView tvAdLoadingBanner;

  @NonNull
  public final TextView tvBonusBalance;

  @NonNull
  public final TextView tvBonusCalc;

  @NonNull
  public final TextView tvBonusHint;

  @NonNull
  public final TextView tvBonusStatus;

  @NonNull
  public final TextView tvRewardBadge;

  @NonNull
  public final TextView tvSelectedKey;

  /**
   * Private so that bind is the only way to get an instance, which means every argument has
   * already been checked for null.
   */
  private ActivityBonusBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnEarnBonus,
      @NonNull MaterialButton btnLinkTelegramBonus, @NonNull MaterialButton btnModeExtend,
      @NonNull MaterialButton btnModeNew, @NonNull MaterialButton btnOpenWheel,
      @NonNull TextView btnPickKey, @NonNull MaterialButton btnSpendBonus,
      @NonNull MaterialCardView cardBonusUnlinked, @NonNull EditText etBonusAmount,
      @NonNull LinearLayout layoutBonusLinked, @NonNull LinearLayout layoutBonusRoot,
      @NonNull LinearLayout layoutSelectedKey, @NonNull LinearLayout toggleBonusModes,
      @NonNull TextView tvAdLoadingBanner, @NonNull TextView tvBonusBalance,
      @NonNull TextView tvBonusCalc, @NonNull TextView tvBonusHint, @NonNull TextView tvBonusStatus,
      @NonNull TextView tvRewardBadge, @NonNull TextView tvSelectedKey) {
    this.rootView = rootView;
    this.btnEarnBonus = btnEarnBonus;
    this.btnLinkTelegramBonus = btnLinkTelegramBonus;
    this.btnModeExtend = btnModeExtend;
    this.btnModeNew = btnModeNew;
    this.btnOpenWheel = btnOpenWheel;
    this.btnPickKey = btnPickKey;
    this.btnSpendBonus = btnSpendBonus;
    this.cardBonusUnlinked = cardBonusUnlinked;
    this.etBonusAmount = etBonusAmount;
    this.layoutBonusLinked = layoutBonusLinked;
    this.layoutBonusRoot = layoutBonusRoot;
    this.layoutSelectedKey = layoutSelectedKey;
    this.toggleBonusModes = toggleBonusModes;
    this.tvAdLoadingBanner = tvAdLoadingBanner;
    this.tvBonusBalance = tvBonusBalance;
    this.tvBonusCalc = tvBonusCalc;
    this.tvBonusHint = tvBonusHint;
    this.tvBonusStatus = tvBonusStatus;
    this.tvRewardBadge = tvRewardBadge;
    this.tvSelectedKey = tvSelectedKey;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout width and height attributes get no container
   * to apply to; use the three-argument form when the view will live inside a known ViewGroup.
   */
  @NonNull
  public static ActivityBonusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBonusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from the parent's type,
    // while false stops it from attaching, so the returned view is the layout root rather than
    // parent and bind searches the right tree.
    View root = inflater.inflate(R.layout.activity_bonus, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly; true
    // with a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required child in a fixed order and returns a fully populated binding, or throws
   * NullPointerException naming the first id that found nothing.
   */
  @NonNull
  public static ActivityBonusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets every failed lookup break to the same error path below; reaching the
    // return at its end means all lookups succeeded.
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that was not
      // found; for example, if tv_bonus_hint and tv_selected_key are both absent, the checks stop
      // at tv_bonus_hint and only that id is reported.
      id = R.id.btn_earn_bonus;
      // findChildViewById searches the views below rootView, and its result type is inferred from
      // the variable, so a view of the wrong class under this id throws ClassCastException here
      // instead of reaching the null check.
      MaterialButton btnEarnBonus = ViewBindings.findChildViewById(rootView, id);
      if (btnEarnBonus == null) {
        break missingId;
      }

      id = R.id.btn_link_telegram_bonus;
      MaterialButton btnLinkTelegramBonus = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkTelegramBonus == null) {
        break missingId;
      }

      id = R.id.btn_mode_extend;
      MaterialButton btnModeExtend = ViewBindings.findChildViewById(rootView, id);
      if (btnModeExtend == null) {
        break missingId;
      }

      id = R.id.btn_mode_new;
      MaterialButton btnModeNew = ViewBindings.findChildViewById(rootView, id);
      if (btnModeNew == null) {
        break missingId;
      }

      id = R.id.btn_open_wheel;
      MaterialButton btnOpenWheel = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenWheel == null) {
        break missingId;
      }

      id = R.id.btn_pick_key;
      TextView btnPickKey = ViewBindings.findChildViewById(rootView, id);
      if (btnPickKey == null) {
        break missingId;
      }

      id = R.id.btn_spend_bonus;
      MaterialButton btnSpendBonus = ViewBindings.findChildViewById(rootView, id);
      if (btnSpendBonus == null) {
        break missingId;
      }

      id = R.id.card_bonus_unlinked;
      MaterialCardView cardBonusUnlinked = ViewBindings.findChildViewById(rootView, id);
      if (cardBonusUnlinked == null) {
        break missingId;
      }

      id = R.id.et_bonus_amount;
      EditText etBonusAmount = ViewBindings.findChildViewById(rootView, id);
      if (etBonusAmount == null) {
        break missingId;
      }

      id = R.id.layout_bonus_linked;
      LinearLayout layoutBonusLinked = ViewBindings.findChildViewById(rootView, id);
      if (layoutBonusLinked == null) {
        break missingId;
      }

      id = R.id.layout_bonus_root;
      LinearLayout layoutBonusRoot = ViewBindings.findChildViewById(rootView, id);
      if (layoutBonusRoot == null) {
        break missingId;
      }

      id = R.id.layout_selected_key;
      LinearLayout layoutSelectedKey = ViewBindings.findChildViewById(rootView, id);
      if (layoutSelectedKey == null) {
        break missingId;
      }

      id = R.id.toggle_bonus_modes;
      LinearLayout toggleBonusModes = ViewBindings.findChildViewById(rootView, id);
      if (toggleBonusModes == null) {
        break missingId;
      }

      id = R.id.tv_ad_loading_banner;
      TextView tvAdLoadingBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvAdLoadingBanner == null) {
        break missingId;
      }

      id = R.id.tv_bonus_balance;
      TextView tvBonusBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBonusBalance == null) {
        break missingId;
      }

      id = R.id.tv_bonus_calc;
      TextView tvBonusCalc = ViewBindings.findChildViewById(rootView, id);
      if (tvBonusCalc == null) {
        break missingId;
      }

      id = R.id.tv_bonus_hint;
      TextView tvBonusHint = ViewBindings.findChildViewById(rootView, id);
      if (tvBonusHint == null) {
        break missingId;
      }

      id = R.id.tv_bonus_status;
      TextView tvBonusStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBonusStatus == null) {
        break missingId;
      }

      id = R.id.tv_reward_badge;
      TextView tvRewardBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvRewardBadge == null) {
        break missingId;
      }

      id = R.id.tv_selected_key;
      TextView tvSelectedKey = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedKey == null) {
        break missingId;
      }

      // The cast requires the inflated root itself to be a ScrollView; a layout whose top element
      // is another type throws ClassCastException here even after every child was found.
      return new ActivityBonusBinding((ScrollView) rootView, btnEarnBonus, btnLinkTelegramBonus,
          btnModeExtend, btnModeNew, btnOpenWheel, btnPickKey, btnSpendBonus, cardBonusUnlinked,
          etBonusAmount, layoutBonusLinked, layoutBonusRoot, layoutSelectedKey, toggleBonusModes,
          tvAdLoadingBanner, tvBonusBalance, tvBonusCalc, tvBonusHint, tvBonusStatus, tvRewardBadge,
          tvSelectedKey);
    }
    // getResourceName turns the numeric id into its full resource name for the message; this line
    // runs only after a break, never after the successful return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
