/*
 * Holds typed references to the two buttons in the activity_free_vpn_guide layout plus its
 * ScrollView root. The inflate overloads build the tree from that layout and delegate to bind.
 * bind resolves both ids under the root and either returns the binding or throws a
 * NullPointerException naming the absent id.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivityFreeVpnGuideBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnOpenBot;

  @NonNull
  public final MaterialButton btnSpendBonus;

  private ActivityFreeVpnGuideBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnOpenBot, @NonNull MaterialButton btnSpendBonus) {
    this.rootView = rootView;
    this.btnOpenBot = btnOpenBot;
    this.btnSpendBonus = btnSpendBonus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFreeVpnGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFreeVpnGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the layout root; attaching,
    // when asked, happens by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_free_vpn_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFreeVpnGuideBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // btn_open_bot is checked first, so if both buttons are missing the error message names only
      // it.
      id = R.id.btn_open_bot;
      MaterialButton btnOpenBot = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBot == null) {
        break missingId;
      }

      id = R.id.btn_spend_bonus;
      MaterialButton btnSpendBonus = ViewBindings.findChildViewById(rootView, id);
      if (btnSpendBonus == null) {
        break missingId;
      }

      // The root must itself be a ScrollView, or this cast throws ClassCastException.
      return new ActivityFreeVpnGuideBinding((ScrollView) rootView, btnOpenBot, btnSpendBonus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
