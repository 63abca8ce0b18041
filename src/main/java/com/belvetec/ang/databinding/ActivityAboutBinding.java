/*
 * Holds typed references to the views of the about-screen layout, whose root is a ScrollView. The
 * inflate overloads build the view tree from R.layout.activity_about and hand it to bind. bind
 * looks up each required child by id and builds the holder only when every one is found. Callers
 * use getRoot to get the view to show and the public fields to reach the cards and text views.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.belvetec.ang.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView layoutFeedback;

  @NonNull
  public final MaterialCardView layoutOssLicenses;

  @NonNull
  public final MaterialCardView layoutPrivacyPolicy;

  @NonNull
  public final MaterialCardView layoutSoureCcode;

  @NonNull
  public final MaterialCardView layoutTermsOfUse;

  @NonNull
  public final MaterialCardView layoutTgChannel;

  @NonNull
  public final TextView tvAppId;

  @NonNull
  public final TextView tvSourceNotice;

  @NonNull
  public final TextView tvVersion;

  private ActivityAboutBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView layoutFeedback, @NonNull MaterialCardView layoutOssLicenses,
      @NonNull MaterialCardView layoutPrivacyPolicy, @NonNull MaterialCardView layoutSoureCcode,
      @NonNull MaterialCardView layoutTermsOfUse, @NonNull MaterialCardView layoutTgChannel,
      @NonNull TextView tvAppId, @NonNull TextView tvSourceNotice, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.layoutFeedback = layoutFeedback;
    this.layoutOssLicenses = layoutOssLicenses;
    this.layoutPrivacyPolicy = layoutPrivacyPolicy;
    this.layoutSoureCcode = layoutSoureCcode;
    this.layoutTermsOfUse = layoutTermsOfUse;
    this.layoutTgChannel = layoutTgChannel;
    this.tvAppId = tvAppId;
    this.tvSourceNotice = tvSourceNotice;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; the addView below attaches only when asked. Asking
    // to attach with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up; a failed lookup breaks out of the labeled block with
    // id still naming the missing view, and the code after the block reports it.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first absent view, so if both
      // layout_feedback and tv_version are missing, only layout_feedback is named in the error.
      id = R.id.layout_feedback;
      MaterialCardView layoutFeedback = ViewBindings.findChildViewById(rootView, id);
      if (layoutFeedback == null) {
        break missingId;
      }

      id = R.id.layout_oss_licenses;
      MaterialCardView layoutOssLicenses = ViewBindings.findChildViewById(rootView, id);
      if (layoutOssLicenses == null) {
        break missingId;
      }

      id = R.id.layout_privacy_policy;
      MaterialCardView layoutPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.layout_soure_ccode;
      MaterialCardView layoutSoureCcode = ViewBindings.findChildViewById(rootView, id);
      if (layoutSoureCcode == null) {
        break missingId;
      }

      id = R.id.layout_terms_of_use;
      MaterialCardView layoutTermsOfUse = ViewBindings.findChildViewById(rootView, id);
      if (layoutTermsOfUse == null) {
        break missingId;
      }

      id = R.id.layout_tg_channel;
      MaterialCardView layoutTgChannel = ViewBindings.findChildViewById(rootView, id);
      if (layoutTgChannel == null) {
        break missingId;
      }

      id = R.id.tv_app_id;
      TextView tvAppId = ViewBindings.findChildViewById(rootView, id);
      if (tvAppId == null) {
        break missingId;
      }

      id = R.id.tv_source_notice;
      TextView tvSourceNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceNotice == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when all nine lookups found a view; the cast requires the inflated root to be
      // a ScrollView and throws ClassCastException otherwise.
      return new ActivityAboutBinding((ScrollView) rootView, layoutFeedback, layoutOssLicenses,
          layoutPrivacyPolicy, layoutSoureCcode, layoutTermsOfUse, layoutTgChannel, tvAppId,
          tvSourceNotice, tvVersion);
    }
    // getResourceName gives the full package:type/entry name of the missing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
