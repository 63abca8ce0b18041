/*
 * Binds the activity_renew_key layout, whose root is a NestedScrollView, to twenty-six typed,
 * final view fields. These cover buttons, two cards, a promo input with its wrapper, a radio group
 * with its radio buttons, a plan list, a button toggle group and status texts. inflate creates the
 * tree and always hands it to bind. bind finds each view by id in a fixed order and throws a
 * NullPointerException naming the first id it cannot find. The binding only holds references and
 * changes no view state, so all setup is left to whoever uses it.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belvetec.ang.R;

/**
 * These suppressions only affect lint and have no effect at run time.
 */
@SuppressWarnings({"StaticFinalField", "UnnecessaryModifier"})
public final class ActivityRenewKeyBinding implements ViewBinding {
  // The root is a NestedScrollView, not a plain ScrollView, and getRoot returns it with that type.
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnApplyPromo;

  @NonNull
  public final MaterialButton btnCancelAutorenew;

  // The two mode buttons and toggleModes are each found by their own id. bind does not check how
  // they are nested.
  @NonNull
  public final MaterialButton btnModeExtend;

  @NonNull
  public final MaterialButton btnModeNew;

  @NonNull
  public final MaterialButton btnOpenPayment;

  @NonNull
  public final MaterialButton btnPaymentTrouble;

  @NonNull
  public final MaterialButton btnPickKey;

  @NonNull
  public final MaterialCardView cardPaymentMethods;

  @NonNull
  public final MaterialCardView cardSelectedKey;

  // The edit text and its TextInputLayout wrapper are separate lookups. Neither is derived from
  // the other, so both ids must be present.
  @NonNull
  public final TextInputEditText inputPromoCode;

  @NonNull
  public final LinearLayout layoutAutorenewStatus;

  @NonNull
  public final TextInputLayout layoutPromoCode;

  @NonNull
  public final LinearLayout layoutPromoRow;

  // Every radio button is located anywhere under the root by id alone. bind does not verify that
  // it sits inside radioPaymentMethods.
  @NonNull
  public final RadioButton radioCard;

  @NonNull
  public final RadioButton radioCrypto;

  @NonNull
  public final RadioButton radioInternational;

  @NonNull
  public final RadioButton radioPallySbp;

  @NonNull
  public final RadioGroup radioPaymentMethods;

  @NonNull
  public final RadioButton radioSberpay;

  @NonNull
  public final RadioButton radioSbp;

  @NonNull
  public final RadioButton radioSubscription;

  // Bound only as a view. No adapter or layout manager is attached here, so the list stays empty
  // until the caller sets them up.
  @NonNull
  public final RecyclerView recyclerPlans;

  @NonNull
  public final MaterialButtonToggleGroup toggleModes;

  @NonNull
  public final TextView tvAutorenewStatus;

  @NonNull
  public final TextView tvEmptyPlans;

  @NonNull
  public final TextView tvSelectedKey;

  // Private, so bind is the sole creator. It receives the root and twenty-six views in field
  // order. Many neighbouring parameters share a type, such as the seven MaterialButtons and the
  // seven RadioButtons, so a reordering would compile but bind the wrong views.
  private ActivityRenewKeyBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnApplyPromo, @NonNull MaterialButton btnCancelAutorenew,
      @NonNull MaterialButton btnModeExtend, @NonNull MaterialButton btnModeNew,
      @NonNull MaterialButton btnOpenPayment, @NonNull MaterialButton btnPaymentTrouble,
      @NonNull MaterialButton btnPickKey, @NonNull MaterialCardView cardPaymentMethods,
      @NonNull MaterialCardView cardSelectedKey, @NonNull TextInputEditText inputPromoCode,
      @NonNull LinearLayout layoutAutorenewStatus, @NonNull TextInputLayout layoutPromoCode,
      @NonNull LinearLayout layoutPromoRow, @NonNull RadioButton radioCard,
      @NonNull RadioButton radioCrypto, @NonNull RadioButton radioInternational,
      @NonNull RadioButton radioPallySbp, @NonNull RadioGroup radioPaymentMethods,
      @NonNull RadioButton radioSberpay, @NonNull RadioButton radioSbp,
      @NonNull RadioButton radioSubscription, @NonNull RecyclerView recyclerPlans,
      @NonNull MaterialButtonToggleGroup toggleModes, @NonNull TextView tvAutorenewStatus,
      @NonNull TextView tvEmptyPlans, @NonNull TextView tvSelectedKey) {
    this.rootView = rootView;
    this.btnApplyPromo = btnApplyPromo;
    this.btnCancelAutorenew = btnCancelAutorenew;
    this.btnModeExtend = btnModeExtend;
    this.btnModeNew = btnModeNew;
    this.btnOpenPayment = btnOpenPayment;
    this.btnPaymentTrouble = btnPaymentTrouble;
    this.btnPickKey = btnPickKey;
    this.cardPaymentMethods = cardPaymentMethods;
    this.cardSelectedKey = cardSelectedKey;
    this.inputPromoCode = inputPromoCode;
    this.layoutAutorenewStatus = layoutAutorenewStatus;
    this.layoutPromoCode = layoutPromoCode;
    this.layoutPromoRow = layoutPromoRow;
    this.radioCard = radioCard;
    this.radioCrypto = radioCrypto;
    this.radioInternational = radioInternational;
    this.radioPallySbp = radioPallySbp;
    this.radioPaymentMethods = radioPaymentMethods;
    this.radioSberpay = radioSberpay;
    this.radioSbp = radioSbp;
    this.radioSubscription = radioSubscription;
    this.recyclerPlans = recyclerPlans;
    this.toggleModes = toggleModes;
    this.tvAutorenewStatus = tvAutorenewStatus;
    this.tvEmptyPlans = tvEmptyPlans;
    this.tvSelectedKey = tvSelectedKey;
  }

  // Covariant override of ViewBinding.getRoot that returns the NestedScrollView type.
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  // Equivalent to inflate with a null parent and no attach. The result is a detached tree whose
  // root has no container-derived layout params.
  @NonNull
  public static ActivityRenewKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRenewKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false on purpose. The parent only serves to build layout params, and adding
    // to it is done explicitly in the next step.
    View root = inflater.inflate(R.layout.activity_renew_key, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    // On a bind failure after attaching, the root remains a child of parent, because the add came
    // first.
    return bind(root);
  }

  @NonNull
  public static ActivityRenewKeyBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be named in the exception.
    int id;
    // A break out of this block skips the return and falls through to the error path. The only way
    // to leave the block normally is the return after the last lookup.
    missingId: {
      // Lookups follow field-name order. If both radio_card and recycler_plans are absent, the
      // exception names radio_card because it is checked first.
      id = R.id.btn_apply_promo;
      MaterialButton btnApplyPromo = ViewBindings.findChildViewById(rootView, id);
      if (btnApplyPromo == null) {
        break missingId;
      }

      id = R.id.btn_cancel_autorenew;
      MaterialButton btnCancelAutorenew = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelAutorenew == null) {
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

      id = R.id.btn_open_payment;
      MaterialButton btnOpenPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPayment == null) {
        break missingId;
      }

      id = R.id.btn_payment_trouble;
      MaterialButton btnPaymentTrouble = ViewBindings.findChildViewById(rootView, id);
      if (btnPaymentTrouble == null) {
        break missingId;
      }

      id = R.id.btn_pick_key;
      MaterialButton btnPickKey = ViewBindings.findChildViewById(rootView, id);
      if (btnPickKey == null) {
        break missingId;
      }

      id = R.id.card_payment_methods;
      MaterialCardView cardPaymentMethods = ViewBindings.findChildViewById(rootView, id);
      if (cardPaymentMethods == null) {
        break missingId;
      }

      id = R.id.card_selected_key;
      MaterialCardView cardSelectedKey = ViewBindings.findChildViewById(rootView, id);
      if (cardSelectedKey == null) {
        break missingId;
      }

      id = R.id.input_promo_code;
      // The declared type TextInputEditText drives the cast inside the generic lookup. A view with
      // this id of another class raises a ClassCastException here, not the missing-view error.
      TextInputEditText inputPromoCode = ViewBindings.findChildViewById(rootView, id);
      if (inputPromoCode == null) {
        break missingId;
      }

      id = R.id.layout_autorenew_status;
      LinearLayout layoutAutorenewStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutAutorenewStatus == null) {
        break missingId;
      }

      id = R.id.layout_promo_code;
      TextInputLayout layoutPromoCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutPromoCode == null) {
        break missingId;
      }

      id = R.id.layout_promo_row;
      LinearLayout layoutPromoRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutPromoRow == null) {
        break missingId;
      }

      id = R.id.radio_card;
      RadioButton radioCard = ViewBindings.findChildViewById(rootView, id);
      if (radioCard == null) {
        break missingId;
      }

      id = R.id.radio_crypto;
      RadioButton radioCrypto = ViewBindings.findChildViewById(rootView, id);
      if (radioCrypto == null) {
        break missingId;
      }

      id = R.id.radio_international;
      RadioButton radioInternational = ViewBindings.findChildViewById(rootView, id);
      if (radioInternational == null) {
        break missingId;
      }

      id = R.id.radio_pally_sbp;
      RadioButton radioPallySbp = ViewBindings.findChildViewById(rootView, id);
      if (radioPallySbp == null) {
        break missingId;
      }

      id = R.id.radio_payment_methods;
      // The RadioGroup lookup sits among the radio buttons in name order. A missing group is
      // therefore reported only after radio_card through radio_pally_sbp have been found.
      RadioGroup radioPaymentMethods = ViewBindings.findChildViewById(rootView, id);
      if (radioPaymentMethods == null) {
        break missingId;
      }

      id = R.id.radio_sberpay;
      RadioButton radioSberpay = ViewBindings.findChildViewById(rootView, id);
      if (radioSberpay == null) {
        break missingId;
      }

      id = R.id.radio_sbp;
      RadioButton radioSbp = ViewBindings.findChildViewById(rootView, id);
      if (radioSbp == null) {
        break missingId;
      }

      id = R.id.radio_subscription;
      RadioButton radioSubscription = ViewBindings.findChildViewById(rootView, id);
      if (radioSubscription == null) {
        break missingId;
      }

      id = R.id.recycler_plans;
      RecyclerView recyclerPlans = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPlans == null) {
        break missingId;
      }

      id = R.id.toggle_modes;
      // A wrong widget class under toggle_modes fails at this assignment with a ClassCastException
      // before any later id is checked.
      MaterialButtonToggleGroup toggleModes = ViewBindings.findChildViewById(rootView, id);
      if (toggleModes == null) {
        break missingId;
      }

      id = R.id.tv_autorenew_status;
      TextView tvAutorenewStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAutorenewStatus == null) {
        break missingId;
      }

      id = R.id.tv_empty_plans;
      TextView tvEmptyPlans = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyPlans == null) {
        break missingId;
      }

      id = R.id.tv_selected_key;
      TextView tvSelectedKey = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedKey == null) {
        break missingId;
      }

      // The NestedScrollView cast runs only after every lookup succeeds, so a wrong root type
      // surfaces only when all twenty-six views exist.
      return new ActivityRenewKeyBinding((NestedScrollView) rootView, btnApplyPromo,
          btnCancelAutorenew, btnModeExtend, btnModeNew, btnOpenPayment, btnPaymentTrouble,
          btnPickKey, cardPaymentMethods, cardSelectedKey, inputPromoCode, layoutAutorenewStatus,
          layoutPromoCode, layoutPromoRow, radioCard, radioCrypto, radioInternational, radioPallySbp,
          radioPaymentMethods, radioSberpay, radioSbp, radioSubscription, recyclerPlans, toggleModes,
          tvAutorenewStatus, tvEmptyPlans, tvSelectedKey);
    }
    // Converts the numeric id left by the failing lookup into its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled as a NullPointerException, and bind never returns a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
