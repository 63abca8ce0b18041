/*
 * Binds the sixteen child views of the activity_login layout, plus its ConstraintLayout root, to
 * final typed fields. The inflate overloads build the view tree and pass its root to bind. bind
 * looks up every id in a fixed order and stops at the first one that finds nothing. The result is
 * either a binding whose every field is non-null or a NullPointerException whose message carries
 * that id's resource name.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belvetec.ang.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnGoogleLogin;

  @NonNull
  public final MaterialButton btnLoadingRetry;

  @NonNull
  public final MaterialButton btnLoadingSupport;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnTelegramLogin;

  /**
   * Typed as TextInputEditText, so the view under this id must be that class or a subclass; any
   * other EditText makes bind throw ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final CircularProgressIndicator loginBootstrapProgress;

  @NonNull
  public final LinearLayout loginContent;

  @NonNull
  public final LinearLayout loginLoading;

  /**
   * Held separately from etCode; bind finds each by its own id and does not check that one
   * contains the other.
   */
  @NonNull
  public final TextInputLayout tilCode;

  @NonNull
  public final TextView tvLoadingSubtitle;

  @NonNull
  public final TextView tvLoadingTitle;

  @NonNull
  public final TextView tvPrivacy;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so instances come only from bind, which has already rejected null for every argument.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnGoogleLogin, @NonNull MaterialButton btnLoadingRetry,
      @NonNull MaterialButton btnLoadingSupport, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnTelegramLogin, @NonNull TextInputEditText etCode,
      @NonNull ImageView ivLogo, @NonNull CircularProgressIndicator loginBootstrapProgress,
      @NonNull LinearLayout loginContent, @NonNull LinearLayout loginLoading,
      @NonNull TextInputLayout tilCode, @NonNull TextView tvLoadingSubtitle,
      @NonNull TextView tvLoadingTitle, @NonNull TextView tvPrivacy, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnGoogleLogin = btnGoogleLogin;
    this.btnLoadingRetry = btnLoadingRetry;
    this.btnLoadingSupport = btnLoadingSupport;
    this.btnLogin = btnLogin;
    this.btnTelegramLogin = btnTelegramLogin;
    this.etCode = etCode;
    this.ivLogo = ivLogo;
    this.loginBootstrapProgress = loginBootstrapProgress;
    this.loginContent = loginContent;
    this.loginLoading = loginLoading;
    this.tilCode = tilCode;
    this.tvLoadingSubtitle = tvLoadingSubtitle;
    this.tvLoadingTitle = tvLoadingTitle;
    this.tvPrivacy = tvPrivacy;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the inflater returns the layout root while still using parent for layout
    // params; attaching is then done by hand, and a true flag with a null parent throws at
    // addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Ids in this layout mix camelCase names such as btnGoogleLogin with snake_case ones such as
      // iv_logo, and each lookup must use the exact name declared in the layout, so renaming an id
      // there means changing the matching R.id reference here.
      id = R.id.btnGoogleLogin;
      // findChildViewById searches beneath rootView; because its result type is inferred from the
      // variable, a view of the wrong class under this id throws ClassCastException on this line.
      MaterialButton btnGoogleLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogleLogin == null) {
        break missingId;
      }

      id = R.id.btnLoadingRetry;
      MaterialButton btnLoadingRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadingRetry == null) {
        break missingId;
      }

      id = R.id.btnLoadingSupport;
      MaterialButton btnLoadingSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadingSupport == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnTelegramLogin;
      MaterialButton btnTelegramLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegramLogin == null) {
        break missingId;
      }

      id = R.id.etCode;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.login_bootstrap_progress;
      CircularProgressIndicator loginBootstrapProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginBootstrapProgress == null) {
        break missingId;
      }

      id = R.id.login_content;
      LinearLayout loginContent = ViewBindings.findChildViewById(rootView, id);
      if (loginContent == null) {
        break missingId;
      }

      id = R.id.login_loading;
      LinearLayout loginLoading = ViewBindings.findChildViewById(rootView, id);
      if (loginLoading == null) {
        break missingId;
      }

      // If both tilCode and etCode were missing, etCode would be reported, since it is checked
      // earlier; the error names the first failure in this order.
      id = R.id.tilCode;
      TextInputLayout tilCode = ViewBindings.findChildViewById(rootView, id);
      if (tilCode == null) {
        break missingId;
      }

      id = R.id.tvLoadingSubtitle;
      TextView tvLoadingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_loading_title;
      TextView tvLoadingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingTitle == null) {
        break missingId;
      }

      id = R.id.tv_privacy;
      TextView tvPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacy == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the top element of activity_login to be a ConstraintLayout; any other
      // root type throws ClassCastException after all children were found.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnGoogleLogin, btnLoadingRetry,
          btnLoadingSupport, btnLogin, btnTelegramLogin, etCode, ivLogo, loginBootstrapProgress,
          loginContent, loginLoading, tilCode, tvLoadingSubtitle, tvLoadingTitle, tvPrivacy,
          tvSubtitle, tvTitle);
    }
    // Reached only through a break, so id holds the failed lookup; getResourceName gives its full
    // name, for example one ending in id/tv_privacy when only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
