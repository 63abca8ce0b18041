/*
 * Turns the activity_support layout into a holder of typed references to its create-ticket button,
 * header row, ticket list and empty-state text. The inflate overloads build the layout and
 * delegate to bind, which resolves each child by id and then calls the private constructor. The
 * holder stays immutable, and a failed lookup aborts with one exception instead of a partly filled
 * holder.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.belvetec.ang.R;

public final class ActivitySupportBinding implements ViewBinding {
  /**
   * Narrowed to ConstraintLayout so callers of getRoot get layout-specific methods without
   * casting.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCreateTicket;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final RecyclerView recyclerTickets;

  @NonNull
  public final TextView tvEmpty;

  private ActivitySupportBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCreateTicket, @NonNull LinearLayout headerRow,
      @NonNull RecyclerView recyclerTickets, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnCreateTicket = btnCreateTicket;
    this.headerRow = headerRow;
    this.recyclerTickets = recyclerTickets;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached root: no parent, so no parent layout params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because it would then return the parent; bind needs
    // the layout root.
    View root = inflater.inflate(R.layout.activity_support, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in alphabetical id order, not layout order. If both header_row and tv_empty are
    // missing, only header_row is reported, since the first failure exits the block.
    missingId: {
      id = R.id.btn_create_ticket;
      MaterialButton btnCreateTicket = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateTicket == null) {
        break missingId;
      }

      id = R.id.header_row;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
        break missingId;
      }

      id = R.id.recycler_tickets;
      RecyclerView recyclerTickets = ViewBindings.findChildViewById(rootView, id);
      if (recyclerTickets == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new ActivitySupportBinding((ConstraintLayout) rootView, btnCreateTicket, headerRow,
          recyclerTickets, tvEmpty);
    }
    // getResourceName gives the package:type/entry form, so the message reads like
    // "...:id/recycler_tickets" rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
