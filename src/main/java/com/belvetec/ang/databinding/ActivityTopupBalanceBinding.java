/*
 * Turns the activity_topup_balance layout into a holder of typed references to its amount field,
 * open-payment button, payment-method radio group and its four radio buttons. The inflate
 * overloads produce the root and call bind, which resolves each view by id and builds the holder
 * only when all seven are found. Any missing view ends in a single exception naming it.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivityTopupBalanceBinding implements ViewBinding {
  /**
   * Typed as ScrollView because the layout root is one; bind casts the given view to it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnOpenPayment;

  /**
   * Stored as a plain EditText; this holder does no parsing or validation of the typed amount.
   */
  @NonNull
  public final EditText etAmount;

  @NonNull
  public final RadioButton radioCard;

  @NonNull
  public final RadioButton radioCrypto;

  @NonNull
  public final RadioButton radioInternational;

  /**
   * Bound like any other view; the holder keeps no link between the group and the radio buttons,
   * so the selected method must be read through the group or each button.
   */
  @NonNull
  public final RadioGroup radioPaymentMethods;

  @NonNull
  public final RadioButton radioSbp;

  private ActivityTopupBalanceBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnOpenPayment, @NonNull EditText etAmount,
      @NonNull RadioButton radioCard, @NonNull RadioButton radioCrypto,
      @NonNull RadioButton radioInternational, @NonNull RadioGroup radioPaymentMethods,
      @NonNull RadioButton radioSbp) {
    this.rootView = rootView;
    this.btnOpenPayment = btnOpenPayment;
    this.etAmount = etAmount;
    this.radioCard = radioCard;
    this.radioCrypto = radioCrypto;
    this.radioInternational = radioInternational;
    this.radioPaymentMethods = radioPaymentMethods;
    this.radioSbp = radioSbp;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTopupBalanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTopupBalanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the layout root, not the parent, reaches bind and its ScrollView cast.
    View root = inflater.inflate(R.layout.activity_topup_balance, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTopupBalanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow alphabetical id order, so the group is checked after three of its buttons.
    // Example: with both radio_card and radio_payment_methods absent, the third check breaks out
    // and only radio_card is named.
    missingId: {
      id = R.id.btn_open_payment;
      MaterialButton btnOpenPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPayment == null) {
        break missingId;
      }

      id = R.id.et_amount;
      EditText etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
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

      id = R.id.radio_payment_methods;
      // Typed as RadioGroup; a different view under this id passes the null check but fails the
      // cast.
      RadioGroup radioPaymentMethods = ViewBindings.findChildViewById(rootView, id);
      if (radioPaymentMethods == null) {
        break missingId;
      }

      id = R.id.radio_sbp;
      RadioButton radioSbp = ViewBindings.findChildViewById(rootView, id);
      if (radioSbp == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; a root that is not a ScrollView throws
      // ClassCastException here.
      return new ActivityTopupBalanceBinding((ScrollView) rootView, btnOpenPayment, etAmount,
          radioCard, radioCrypto, radioInternational, radioPaymentMethods, radioSbp);
    }
    // getResourceName turns the int id into package:type/entry form, so the message names the
    // view, as in "...:id/et_amount".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
