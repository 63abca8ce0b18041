/*
 * Binds the item_wheel_history_row layout, a LinearLayout row holding a description and a time
 * text view. inflate passes the new row to bind, which looks up both views by ID and constructs
 * the binding only if both exist.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ItemWheelHistoryRowBinding implements ViewBinding {
  /**
   * The root has no public field of its own, so getRoot is the only way to reach the row.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvEntryDescription;

  @NonNull
  public final TextView tvEntryTime;

  private ItemWheelHistoryRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvEntryDescription, @NonNull TextView tvEntryTime) {
    this.rootView = rootView;
    this.tvEntryDescription = tvEntryDescription;
    this.tvEntryTime = tvEntryTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWheelHistoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWheelHistoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used here only to derive layout params. Attachment happens in the next step,
    // so the returned binding always wraps the row itself.
    View root = inflater.inflate(R.layout.item_wheel_history_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWheelHistoryRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // tv_entry_description is checked first, so when both views are missing, the error names it
      // rather than tv_entry_time.
      id = R.id.tv_entry_description;
      TextView tvEntryDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvEntryDescription == null) {
        break missingId;
      }

      id = R.id.tv_entry_time;
      TextView tvEntryTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEntryTime == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after both lookups pass. A root of any other type throws
      // ClassCastException at this point.
      return new ItemWheelHistoryRowBinding((LinearLayout) rootView, tvEntryDescription,
          tvEntryTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
