/*
 * Wraps the item_backend_key layout in a holder with typed references to its card root and seven
 * text views, so callers can reach them without their own lookups. Both inflate overloads end in
 * bind. bind resolves each view once by ID and throws if any is absent. The fields are final, so
 * one instance stays valid for as long as the inflated view lives.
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

public final class ItemBackendKeyBinding implements ViewBinding {
  /**
   * Same object as cardRoot, because bind passes the root view into both constructor parameters.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView cardRoot;

  @NonNull
  public final TextView tvActiveState;

  @NonNull
  public final TextView tvDeviceCount;

  @NonNull
  public final TextView tvExpire;

  @NonNull
  public final TextView tvSelected;

  @NonNull
  public final TextView tvServer;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTitle;

  private ItemBackendKeyBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardRoot, @NonNull TextView tvActiveState,
      @NonNull TextView tvDeviceCount, @NonNull TextView tvExpire, @NonNull TextView tvSelected,
      @NonNull TextView tvServer, @NonNull TextView tvStatus, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cardRoot = cardRoot;
    this.tvActiveState = tvActiveState;
    this.tvDeviceCount = tvDeviceCount;
    this.tvExpire = tvExpire;
    this.tvSelected = tvSelected;
    this.tvServer = tvServer;
    this.tvStatus = tvStatus;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBackendKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBackendKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToRoot to false lets the inflater build layout params
    // that suit the parent without adding the view yet. Inflating with attachment would return the
    // parent rather than the item, which is the view bind needs.
    View root = inflater.inflate(R.layout.item_backend_key, parent, false);
    // When attachToParent is true, parent must be non-null, or addView fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBackendKeyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast requires the layout's top-level view to be a MaterialCardView. Any other root
      // type makes bind throw ClassCastException before any ID is checked.
      MaterialCardView cardRoot = (MaterialCardView) rootView;

      // id is set before each lookup, so after a break it still holds the ID of the view that was
      // missing.
      id = R.id.tv_active_state;
      TextView tvActiveState = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveState == null) {
        break missingId;
      }

      id = R.id.tv_device_count;
      TextView tvDeviceCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceCount == null) {
        break missingId;
      }

      id = R.id.tv_expire;
      TextView tvExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvExpire == null) {
        break missingId;
      }

      id = R.id.tv_selected;
      TextView tvSelected = ViewBindings.findChildViewById(rootView, id);
      if (tvSelected == null) {
        break missingId;
      }

      id = R.id.tv_server;
      TextView tvServer = ViewBindings.findChildViewById(rootView, id);
      if (tvServer == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemBackendKeyBinding((MaterialCardView) rootView, cardRoot, tvActiveState,
          tvDeviceCount, tvExpire, tvSelected, tvServer, tvStatus, tvTitle);
    }
    // Reached only through a break. The lookups run in field order, so if tv_expire and tv_title
    // were both missing, the message would name tv_expire, the first failure.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
