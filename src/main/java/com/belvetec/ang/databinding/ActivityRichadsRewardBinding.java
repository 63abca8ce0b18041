/*
 * Turns the activity_richads_reward layout into a holder of typed references to its back button,
 * progress bar, status text and web view. Either inflate overload builds the layout and passes its
 * root to bind, which looks up every child and either returns a complete holder or throws. A
 * holder is only ever built with all four views found, so its public fields are never null.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belvetec.ang.R;

public final class ActivityRichadsRewardBinding implements ViewBinding {
  /**
   * Typed as FrameLayout so getRoot returns it without a cast; bind performs the one cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final WebView webView;

  private ActivityRichadsRewardBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView buttonBack, @NonNull ProgressBar progress, @NonNull TextView tvStatus,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.progress = progress;
    this.tvStatus = tvStatus;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRichadsRewardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRichadsRewardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false here so the inflater returns the layout's own root, not the
    // parent, and bind searches the right tree; the parent only supplies layout params. With
    // attachToParent true the parent must be non-null, since it is then called directly.
    View root = inflater.inflate(R.layout.activity_richads_reward, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRichadsRewardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id still set to the id that failed. Example: button_back
    // and progress found, tv_status absent, so the third check exits and the message names
    // tv_status.
    missingId: {
      id = R.id.button_back;
      ImageView buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind is not a FrameLayout, even when every
      // child was found.
      return new ActivityRichadsRewardBinding((FrameLayout) rootView, buttonBack, progress,
          tvStatus, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
