/*
 * Turns the activity_support_image_viewer layout into a holder of typed references to its close
 * button, image view and circular progress indicator. Inflating and binding follow one path:
 * inflate builds the root view, and bind finds the three children in order and stores them. A
 * missing child makes bind throw before any holder exists.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belvetec.ang.R;

public final class ActivitySupportImageViewerBinding implements ViewBinding {
  /**
   * Set once in the constructor; getRoot returns this exact instance each time.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final CircularProgressIndicator progressImage;

  private ActivitySupportImageViewerBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull ImageView ivImage,
      @NonNull CircularProgressIndicator progressImage) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.ivImage = ivImage;
    this.progressImage = progressImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySupportImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySupportImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while leaving attach false lets the root's layout params be resolved
    // against it without adding it yet.
    View root = inflater.inflate(R.layout.activity_support_image_viewer, parent, false);
    // The manual addView runs only after inflation finishes, and parent must then be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySupportImageViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup, so after a break it holds exactly the id that was not
    // found.
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.progress_image;
      // The lookup is generic, so the expected type comes from this variable; a view of another
      // type under progress_image fails with ClassCastException, not the missing-id error.
      CircularProgressIndicator progressImage = ViewBindings.findChildViewById(rootView, id);
      if (progressImage == null) {
        break missingId;
      }

      return new ActivitySupportImageViewerBinding((FrameLayout) rootView, btnClose, ivImage,
          progressImage);
    }
    // Resolving the name uses the root's resources, so the message needs the view still attached
    // to a valid context.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
