/*
 * Finds the three child views of the inflated activity_sub_setting layout by id once and keeps
 * them with the root, so a screen reaches them as fields. Both inflate overloads end in bind,
 * which either returns a complete binding or throws.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

/**
 * Holds the views of activity_sub_setting, the list screen shared by the key and server pickers.
 */
public final class ActivitySubSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View keyLoadingOverlay;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvHint;

  private ActivitySubSettingBinding(@NonNull LinearLayout rootView,
      @NonNull View keyLoadingOverlay, @NonNull RecyclerView recyclerView,
      @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.keyLoadingOverlay = keyLoadingOverlay;
    this.recyclerView = recyclerView;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root stays detached and the caller adds it where it
    // belongs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySubSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false and the view is added by hand below, so bind receives the
    // layout root itself and not the parent that attaching inflation would return.
    View root = inflater.inflate(R.layout.activity_sub_setting, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySubSettingBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so after a break the id names the first missing
    // view and the message below can report it.
    missingId: {
      id = R.id.key_loading_overlay;
      View keyLoadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (keyLoadingOverlay == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivitySubSettingBinding((LinearLayout) rootView, keyLoadingOverlay,
          recyclerView, tvHint);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/tv_hint for
    // the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
