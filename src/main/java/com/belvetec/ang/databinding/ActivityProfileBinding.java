/*
 * Holds typed references to eight views of the activity_profile layout, whose root is a
 * ScrollView, so callers need no repeated id lookups. Both inflate overloads build the view tree
 * and pass it to bind. bind resolves each id in a fixed order and stops at the first absent view
 * with a NullPointerException that names it. Every field is final and set once in the constructor,
 * so a binding always reflects one inflated tree.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

@SuppressWarnings({"StaticFinalField", "UnnecessaryModifier"})
public final class ActivityProfileBinding implements ViewBinding {
  // Kept private and exposed only through getRoot, which narrows the ViewBinding return type to
  // ScrollView.
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView btnBuyKey;

  @NonNull
  public final MaterialCardView btnMyKeys;

  @NonNull
  public final FrameLayout btnProfileSettings;

  @NonNull
  public final MaterialCardView btnSupport;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvGreeting;

  @NonNull
  public final TextView tvKeysCount;

  @NonNull
  public final TextView tvSelectedKeyHint;

  // Private so that instances come only from bind, after every view has been found non-null.
  private ActivityProfileBinding(@NonNull ScrollView rootView, @NonNull MaterialCardView btnBuyKey,
      @NonNull MaterialCardView btnMyKeys, @NonNull FrameLayout btnProfileSettings,
      @NonNull MaterialCardView btnSupport, @NonNull TextView tvEmail, @NonNull TextView tvGreeting,
      @NonNull TextView tvKeysCount, @NonNull TextView tvSelectedKeyHint) {
    this.rootView = rootView;
    this.btnBuyKey = btnBuyKey;
    this.btnMyKeys = btnMyKeys;
    this.btnProfileSettings = btnProfileSettings;
    this.btnSupport = btnSupport;
    this.tvEmail = tvEmail;
    this.tvGreeting = tvGreeting;
    this.tvKeysCount = tvKeysCount;
    this.tvSelectedKeyHint = tvSelectedKeyHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  // Shortcut for a standalone tree: with no parent, the root gets no layout params from a
  // container and is not attached anywhere.
  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout params from
    // that parent without adding the root to it. Attaching is left to the next step.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.btn_buy_key;
      // findChildViewById is generic, so the type comes from this variable. A view with this id
      // but of another class fails here with a ClassCastException, not with the missing-view
      // error.
      MaterialCardView btnBuyKey = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyKey == null) {
        break missingId;
      }

      id = R.id.btn_my_keys;
      MaterialCardView btnMyKeys = ViewBindings.findChildViewById(rootView, id);
      if (btnMyKeys == null) {
        break missingId;
      }

      id = R.id.btn_profile_settings;
      FrameLayout btnProfileSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnProfileSettings == null) {
        break missingId;
      }

      id = R.id.btn_support;
      MaterialCardView btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.tv_email;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_greeting;
      TextView tvGreeting = ViewBindings.findChildViewById(rootView, id);
      if (tvGreeting == null) {
        break missingId;
      }

      id = R.id.tv_keys_count;
      TextView tvKeysCount = ViewBindings.findChildViewById(rootView, id);
      if (tvKeysCount == null) {
        break missingId;
      }

      id = R.id.tv_selected_key_hint;
      TextView tvSelectedKeyHint = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedKeyHint == null) {
        break missingId;
      }

      // The cast runs only after all eight lookups succeed. A root that is not a ScrollView then
      // fails with a ClassCastException.
      return new ActivityProfileBinding((ScrollView) rootView, btnBuyKey, btnMyKeys,
          btnProfileSettings, btnSupport, tvEmail, tvGreeting, tvKeysCount, tvSelectedKeyHint);
    }
    // Resolves the id left by the lookup that broke out. For example, a tree lacking tv_email
    // stops there with id = R.id.tv_email, and the message ends in its full resource name, in the
    // form package:id/tv_email.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
