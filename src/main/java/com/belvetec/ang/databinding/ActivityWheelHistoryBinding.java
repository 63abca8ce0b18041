/*
 * Binds the history screen's layout activity_wheel_history, holding its scrolling root, a card, a
 * container for history rows and an empty-state text. The inflate overloads create the tree and
 * pass its root to bind, which looks up the three children in order. bind then either returns a
 * complete binding or throws NullPointerException naming the first absent id.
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

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class ActivityWheelHistoryBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardHistoryList;

  /**
   * Exposed as a LinearLayout so callers can add row views to it; bind checks only that it exists,
   * not what it contains.
   */
  @NonNull
  public final LinearLayout layoutHistoryRows;

  @NonNull
  public final TextView tvEmptyHistory;

  private ActivityWheelHistoryBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardHistoryList, @NonNull LinearLayout layoutHistoryRows,
      @NonNull TextView tvEmptyHistory) {
    this.rootView = rootView;
    this.cardHistoryList = cardHistoryList;
    this.layoutHistoryRows = layoutHistoryRows;
    this.tvEmptyHistory = tvEmptyHistory;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWheelHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWheelHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, which bind later casts to
    // ScrollView; parent, when given, only supplies layout params until the explicit addView
    // below.
    View root = inflater.inflate(R.layout.activity_wheel_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWheelHistoryBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out with its id.
    int id;
    // Control leaves this block without returning only through a break, and at that point id holds
    // the lookup that failed.
    missingId: {
      id = R.id.card_history_list;
      MaterialCardView cardHistoryList = ViewBindings.findChildViewById(rootView, id);
      if (cardHistoryList == null) {
        break missingId;
      }

      id = R.id.layout_history_rows;
      LinearLayout layoutHistoryRows = ViewBindings.findChildViewById(rootView, id);
      if (layoutHistoryRows == null) {
        break missingId;
      }

      id = R.id.tv_empty_history;
      TextView tvEmptyHistory = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyHistory == null) {
        break missingId;
      }

      // rootView must be a ScrollView here; any other root type throws ClassCastException even
      // after all three children were found.
      return new ActivityWheelHistoryBinding((ScrollView) rootView, cardHistoryList,
          layoutHistoryRows, tvEmptyHistory);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
