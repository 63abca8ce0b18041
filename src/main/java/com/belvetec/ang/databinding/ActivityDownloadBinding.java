/*
 * Gives typed access to the four card views of the activity_download layout, each held in a final
 * field. The inflate overloads build the tree from that layout and pass its root to bind. bind
 * finds all four cards by id under that root. It either returns a complete binding or throws a
 * NullPointerException naming the first id it could not find.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class ActivityDownloadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView btnDownloadAndroid;

  @NonNull
  public final MaterialCardView btnDownloadIos;

  @NonNull
  public final MaterialCardView btnDownloadTv;

  @NonNull
  public final MaterialCardView btnDownloadWindows;

  /**
   * Only bind calls this, after checking that none of the four cards is null.
   */
  private ActivityDownloadBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView btnDownloadAndroid, @NonNull MaterialCardView btnDownloadIos,
      @NonNull MaterialCardView btnDownloadTv, @NonNull MaterialCardView btnDownloadWindows) {
    this.rootView = rootView;
    this.btnDownloadAndroid = btnDownloadAndroid;
    this.btnDownloadIos = btnDownloadIos;
    this.btnDownloadTv = btnDownloadTv;
    this.btnDownloadWindows = btnDownloadWindows;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and applying attachToParent by hand means bind always receives the
    // layout root; a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDownloadBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Lookups run in field order and id always holds the one being tried, so if btn_download_tv
      // and btn_download_windows are both missing, the message names btn_download_tv.
      id = R.id.btn_download_android;
      MaterialCardView btnDownloadAndroid = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadAndroid == null) {
        break missingId;
      }

      id = R.id.btn_download_ios;
      MaterialCardView btnDownloadIos = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadIos == null) {
        break missingId;
      }

      id = R.id.btn_download_tv;
      MaterialCardView btnDownloadTv = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadTv == null) {
        break missingId;
      }

      id = R.id.btn_download_windows;
      MaterialCardView btnDownloadWindows = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadWindows == null) {
        break missingId;
      }

      // Casting to LinearLayout requires the layout's top element to be a LinearLayout; otherwise
      // this throws ClassCastException.
      return new ActivityDownloadBinding((LinearLayout) rootView, btnDownloadAndroid, btnDownloadIos,
          btnDownloadTv, btnDownloadWindows);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
