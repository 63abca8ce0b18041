/*
 * Holds typed references to the views of the activity_main layout, whose root is a DrawerLayout,
 * so calling code reads a field instead of looking up IDs. inflate builds the view tree from
 * R.layout.activity_main, optionally adds it to a parent, and hands the root to bind. bind finds
 * each required child by ID in a fixed order and passes them all to the private constructor, which
 * is the only way an instance is made. Every public field is therefore non-null once a binding
 * exists. If any lookup fails, bind throws a NullPointerException naming the missing ID rather
 * than returning a partly filled binding.
 */
package com.belvetec.ang.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.belvetec.ang.R;

/**
 * Implements ViewBinding, so getRoot exposes the layout's root. Every field is final and assigned
 * exactly once, in the constructor.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to DrawerLayout. It is the same object as the public
   * drawerLayout field and is what getRoot returns.
   */
  private final DrawerLayout rootView;

  public final MaterialButton btnAppCode;

  public final MaterialButton btnFreeRenew;

  /**
   * Typed as AppCompatImageView rather than a button class, so callers use the View click API on
   * it, not button text methods.
   */
  public final AppCompatImageView btnPower;

  public final MaterialButton btnRenewAccess;

  public final MaterialButton btnSubscriptionWarningRenew;

  public final MaterialButton btnTrialAccess;

  public final MaterialButton btnTvAppCode;

  public final MaterialButton btnTvMenu;

  public final MaterialCardView cardSelectedKey;

  public final MaterialCardView cardSelectedServer;

  public final MaterialCardView cardSubscriptionExpiry;

  public final MaterialCardView cardSubscriptionWarning;

  public final MaterialCardView cardTrialActivatedNotice;

  public final LinearLayout drawerAbout;

  public final LinearLayout drawerAppCode;

  public final LinearLayout drawerBonus;

  public final LinearLayout drawerDownload;

  public final LinearLayout drawerLanguage;

  /**
   * Not found by ID; bind assigns the root view itself here, so this and getRoot() refer to the
   * same DrawerLayout.
   */
  public final DrawerLayout drawerLayout;

  /**
   * A plain ScrollView, unlike mainScroll below, which is a NestedScrollView; code treating the
   * two alike must stay within their shared methods.
   */
  public final ScrollView drawerPanel;

  public final LinearLayout drawerProfile;

  public final LinearLayout drawerReferral;

  public final LinearLayout drawerSettings;

  public final LinearLayout drawerSupport;

  public final LinearLayout drawerWheel;

  public final AppCompatImageView ivPowerPulseInner;

  public final AppCompatImageView ivPowerPulseOuter;

  public final LinearLayout mainContent;

  public final NestedScrollView mainScroll;

  public final LinearProgressIndicator progressBar;

  public final Toolbar toolbar;

  public final TextView tvChangeKey;

  public final TextView tvChangeServer;

  public final TextView tvConnectHint;

  /**
   * Despite its prefix this is a LinearLayout, matching the type bind looks it up as, so TextView
   * methods are not available on it.
   */
  public final LinearLayout tvQuickActions;

  public final TextView tvSelectedKey;

  public final TextView tvSelectedServer;

  public final TextView tvSubscriptionExpiry;

  public final TextView tvSubscriptionExpiryLabel;

  public final TextView tvSubscriptionExpiryMeta;

  public final TextView tvSubscriptionWarningSubtitle;

  public final TextView tvSubscriptionWarningTitle;

  public final TextView tvTestState;

  public final TextView tvTrialActivatedNotice;

  public final TextView tvTrialNoticeTitle;

  public final TextView tvWarmSessionSubtitle;

  public final TextView tvWarmSessionTitle;

  public final FrameLayout warmSessionOverlay;

  /**
   * Private, so bind is the only caller, and it calls only after every lookup has succeeded. Many
   * parameters share a type, for example eight MaterialButton values in a row, so the argument
   * order in bind must match this list exactly; swapping two of the same type would still compile
   * but would wire the wrong views.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView,
      @NonNull MaterialButton btnAppCode, @NonNull MaterialButton btnFreeRenew,
      @NonNull AppCompatImageView btnPower, @NonNull MaterialButton btnRenewAccess,
      @NonNull MaterialButton btnSubscriptionWarningRenew,
      @NonNull MaterialButton btnTrialAccess, @NonNull MaterialButton btnTvAppCode,
      @NonNull MaterialButton btnTvMenu, @NonNull MaterialCardView cardSelectedKey,
      @NonNull MaterialCardView cardSelectedServer,
      @NonNull MaterialCardView cardSubscriptionExpiry,
      @NonNull MaterialCardView cardSubscriptionWarning,
      @NonNull MaterialCardView cardTrialActivatedNotice, @NonNull LinearLayout drawerAbout,
      @NonNull LinearLayout drawerAppCode, @NonNull LinearLayout drawerBonus,
      @NonNull LinearLayout drawerDownload, @NonNull LinearLayout drawerLanguage,
      @NonNull DrawerLayout drawerLayout, @NonNull ScrollView drawerPanel,
      @NonNull LinearLayout drawerProfile, @NonNull LinearLayout drawerReferral,
      @NonNull LinearLayout drawerSettings, @NonNull LinearLayout drawerSupport,
      @NonNull LinearLayout drawerWheel, @NonNull AppCompatImageView ivPowerPulseInner,
      @NonNull AppCompatImageView ivPowerPulseOuter, @NonNull LinearLayout mainContent,
      @NonNull NestedScrollView mainScroll, @NonNull LinearProgressIndicator progressBar,
      @NonNull Toolbar toolbar, @NonNull TextView tvChangeKey, @NonNull TextView tvChangeServer,
      @NonNull TextView tvConnectHint, @NonNull LinearLayout tvQuickActions,
      @NonNull TextView tvSelectedKey, @NonNull TextView tvSelectedServer,
      @NonNull TextView tvSubscriptionExpiry, @NonNull TextView tvSubscriptionExpiryLabel,
      @NonNull TextView tvSubscriptionExpiryMeta,
      @NonNull TextView tvSubscriptionWarningSubtitle,
      @NonNull TextView tvSubscriptionWarningTitle, @NonNull TextView tvTestState,
      @NonNull TextView tvTrialActivatedNotice, @NonNull TextView tvTrialNoticeTitle,
      @NonNull TextView tvWarmSessionSubtitle, @NonNull TextView tvWarmSessionTitle,
      @NonNull FrameLayout warmSessionOverlay) {
    this.rootView = rootView;
    this.btnAppCode = btnAppCode;
    this.btnFreeRenew = btnFreeRenew;
    this.btnPower = btnPower;
    this.btnRenewAccess = btnRenewAccess;
    this.btnSubscriptionWarningRenew = btnSubscriptionWarningRenew;
    this.btnTrialAccess = btnTrialAccess;
    this.btnTvAppCode = btnTvAppCode;
    this.btnTvMenu = btnTvMenu;
    this.cardSelectedKey = cardSelectedKey;
    this.cardSelectedServer = cardSelectedServer;
    this.cardSubscriptionExpiry = cardSubscriptionExpiry;
    this.cardSubscriptionWarning = cardSubscriptionWarning;
    this.cardTrialActivatedNotice = cardTrialActivatedNotice;
    this.drawerAbout = drawerAbout;
    this.drawerAppCode = drawerAppCode;
    this.drawerBonus = drawerBonus;
    this.drawerDownload = drawerDownload;
    this.drawerLanguage = drawerLanguage;
    this.drawerLayout = drawerLayout;
    this.drawerPanel = drawerPanel;
    this.drawerProfile = drawerProfile;
    this.drawerReferral = drawerReferral;
    this.drawerSettings = drawerSettings;
    this.drawerSupport = drawerSupport;
    this.drawerWheel = drawerWheel;
    this.ivPowerPulseInner = ivPowerPulseInner;
    this.ivPowerPulseOuter = ivPowerPulseOuter;
    this.mainContent = mainContent;
    this.mainScroll = mainScroll;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.tvChangeKey = tvChangeKey;
    this.tvChangeServer = tvChangeServer;
    this.tvConnectHint = tvConnectHint;
    this.tvQuickActions = tvQuickActions;
    this.tvSelectedKey = tvSelectedKey;
    this.tvSelectedServer = tvSelectedServer;
    this.tvSubscriptionExpiry = tvSubscriptionExpiry;
    this.tvSubscriptionExpiryLabel = tvSubscriptionExpiryLabel;
    this.tvSubscriptionExpiryMeta = tvSubscriptionExpiryMeta;
    this.tvSubscriptionWarningSubtitle = tvSubscriptionWarningSubtitle;
    this.tvSubscriptionWarningTitle = tvSubscriptionWarningTitle;
    this.tvTestState = tvTestState;
    this.tvTrialActivatedNotice = tvTrialActivatedNotice;
    this.tvTrialNoticeTitle = tvTrialNoticeTitle;
    this.tvWarmSessionSubtitle = tvWarmSessionSubtitle;
    this.tvWarmSessionTitle = tvWarmSessionTitle;
    this.warmSessionOverlay = warmSessionOverlay;
  }

  /**
   * The covariant return type narrows ViewBinding's View to DrawerLayout, so callers can use
   * drawer methods on the root without a cast.
   */
  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and false, so the returned root has no parent until the caller adds it
   * somewhere, and no parent-derived layout params are applied during inflation.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because it is dereferenced
   * directly below.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. With true,
    // LayoutInflater would return the parent instead of the inflated root, and bind needs the
    // root. Passing the parent still lets the inflater create layout params suited to that parent
    // for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching by hand keeps root as the inflated layout's own root. With a null parent and
      // attachToParent true, this call throws a NullPointerException.
      parent.addView(root);
    }
    // bind searches only the subtree under root, so the result is the same whether or not root was
    // just attached.
    return bind(root);
  }

  /**
   * rootView must be the root of an activity_main tree, that is a DrawerLayout. Each lookup
   * searches only rootView's descendants, so a root that is not a ViewGroup has no children and
   * fails on the first lookup, reporting btn_app_code as missing.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's ID for the error message.
    int id;
    // break missingId jumps past the whole block to the error path below, so only a run in which
    // all 47 lookups succeed reaches the return statement. For example, if btn_power is absent,
    // btn_app_code and btn_free_renew are found, id becomes R.id.btn_power, the lookup yields
    // null, and the block exits without searching further.
    missingId: {
      id = R.id.btn_app_code;
      // The result's type is inferred from the variable. If a view with this ID exists but is of
      // another type, the assignment throws ClassCastException instead of taking the null path,
      // and that error carries no view ID.
      MaterialButton btnAppCode = ViewBindings.findChildViewById(rootView, id);
      if (btnAppCode == null) {
        break missingId;
      }

      id = R.id.btn_free_renew;
      MaterialButton btnFreeRenew = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeRenew == null) {
        break missingId;
      }

      id = R.id.btn_power;
      AppCompatImageView btnPower = ViewBindings.findChildViewById(rootView, id);
      if (btnPower == null) {
        break missingId;
      }

      id = R.id.btn_renew_access;
      MaterialButton btnRenewAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnRenewAccess == null) {
        break missingId;
      }

      id = R.id.btn_subscription_warning_renew;
      MaterialButton btnSubscriptionWarningRenew = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscriptionWarningRenew == null) {
        break missingId;
      }

      id = R.id.btn_trial_access;
      MaterialButton btnTrialAccess = ViewBindings.findChildViewById(rootView, id);
      if (btnTrialAccess == null) {
        break missingId;
      }

      id = R.id.btn_tv_app_code;
      MaterialButton btnTvAppCode = ViewBindings.findChildViewById(rootView, id);
      if (btnTvAppCode == null) {
        break missingId;
      }

      id = R.id.btn_tv_menu;
      MaterialButton btnTvMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnTvMenu == null) {
        break missingId;
      }

      id = R.id.card_selected_key;
      MaterialCardView cardSelectedKey = ViewBindings.findChildViewById(rootView, id);
      if (cardSelectedKey == null) {
        break missingId;
      }

      id = R.id.card_selected_server;
      MaterialCardView cardSelectedServer = ViewBindings.findChildViewById(rootView, id);
      if (cardSelectedServer == null) {
        break missingId;
      }

      id = R.id.card_subscription_expiry;
      MaterialCardView cardSubscriptionExpiry = ViewBindings.findChildViewById(rootView, id);
      if (cardSubscriptionExpiry == null) {
        break missingId;
      }

      id = R.id.card_subscription_warning;
      MaterialCardView cardSubscriptionWarning = ViewBindings.findChildViewById(rootView, id);
      if (cardSubscriptionWarning == null) {
        break missingId;
      }

      id = R.id.card_trial_activated_notice;
      MaterialCardView cardTrialActivatedNotice = ViewBindings.findChildViewById(rootView, id);
      if (cardTrialActivatedNotice == null) {
        break missingId;
      }

      id = R.id.drawer_about;
      LinearLayout drawerAbout = ViewBindings.findChildViewById(rootView, id);
      if (drawerAbout == null) {
        break missingId;
      }

      id = R.id.drawer_app_code;
      LinearLayout drawerAppCode = ViewBindings.findChildViewById(rootView, id);
      if (drawerAppCode == null) {
        break missingId;
      }

      id = R.id.drawer_bonus;
      LinearLayout drawerBonus = ViewBindings.findChildViewById(rootView, id);
      if (drawerBonus == null) {
        break missingId;
      }

      id = R.id.drawer_download;
      LinearLayout drawerDownload = ViewBindings.findChildViewById(rootView, id);
      if (drawerDownload == null) {
        break missingId;
      }

      id = R.id.drawer_language;
      LinearLayout drawerLanguage = ViewBindings.findChildViewById(rootView, id);
      if (drawerLanguage == null) {
        break missingId;
      }

      // No lookup here, and id keeps the previous value. A root that is not a DrawerLayout
      // therefore fails this cast with ClassCastException, but only after the 18 lookups above
      // have succeeded.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawer_panel;
      ScrollView drawerPanel = ViewBindings.findChildViewById(rootView, id);
      if (drawerPanel == null) {
        break missingId;
      }

      id = R.id.drawer_profile;
      LinearLayout drawerProfile = ViewBindings.findChildViewById(rootView, id);
      if (drawerProfile == null) {
        break missingId;
      }

      id = R.id.drawer_referral;
      LinearLayout drawerReferral = ViewBindings.findChildViewById(rootView, id);
      if (drawerReferral == null) {
        break missingId;
      }

      id = R.id.drawer_settings;
      LinearLayout drawerSettings = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettings == null) {
        break missingId;
      }

      id = R.id.drawer_support;
      LinearLayout drawerSupport = ViewBindings.findChildViewById(rootView, id);
      if (drawerSupport == null) {
        break missingId;
      }

      id = R.id.drawer_wheel;
      LinearLayout drawerWheel = ViewBindings.findChildViewById(rootView, id);
      if (drawerWheel == null) {
        break missingId;
      }

      id = R.id.iv_power_pulse_inner;
      AppCompatImageView ivPowerPulseInner = ViewBindings.findChildViewById(rootView, id);
      if (ivPowerPulseInner == null) {
        break missingId;
      }

      id = R.id.iv_power_pulse_outer;
      AppCompatImageView ivPowerPulseOuter = ViewBindings.findChildViewById(rootView, id);
      if (ivPowerPulseOuter == null) {
        break missingId;
      }

      id = R.id.main_content;
      LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.main_scroll;
      NestedScrollView mainScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The type is the androidx.appcompat Toolbar, so a layout using the platform
      // android.widget.Toolbar under this ID would fail the cast at this assignment.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_change_key;
      TextView tvChangeKey = ViewBindings.findChildViewById(rootView, id);
      if (tvChangeKey == null) {
        break missingId;
      }

      id = R.id.tv_change_server;
      TextView tvChangeServer = ViewBindings.findChildViewById(rootView, id);
      if (tvChangeServer == null) {
        break missingId;
      }

      id = R.id.tv_connect_hint;
      TextView tvConnectHint = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectHint == null) {
        break missingId;
      }

      id = R.id.tv_quick_actions;
      // Looked up as a LinearLayout to match the field's type, whatever its prefix suggests.
      LinearLayout tvQuickActions = ViewBindings.findChildViewById(rootView, id);
      if (tvQuickActions == null) {
        break missingId;
      }

      id = R.id.tv_selected_key;
      TextView tvSelectedKey = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedKey == null) {
        break missingId;
      }

      id = R.id.tv_selected_server;
      TextView tvSelectedServer = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedServer == null) {
        break missingId;
      }

      id = R.id.tv_subscription_expiry;
      TextView tvSubscriptionExpiry = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionExpiry == null) {
        break missingId;
      }

      id = R.id.tv_subscription_expiry_label;
      TextView tvSubscriptionExpiryLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionExpiryLabel == null) {
        break missingId;
      }

      id = R.id.tv_subscription_expiry_meta;
      TextView tvSubscriptionExpiryMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionExpiryMeta == null) {
        break missingId;
      }

      id = R.id.tv_subscription_warning_subtitle;
      TextView tvSubscriptionWarningSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionWarningSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_subscription_warning_title;
      TextView tvSubscriptionWarningTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubscriptionWarningTitle == null) {
        break missingId;
      }

      id = R.id.tv_test_state;
      TextView tvTestState = ViewBindings.findChildViewById(rootView, id);
      if (tvTestState == null) {
        break missingId;
      }

      id = R.id.tv_trial_activated_notice;
      TextView tvTrialActivatedNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvTrialActivatedNotice == null) {
        break missingId;
      }

      id = R.id.tv_trial_notice_title;
      TextView tvTrialNoticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTrialNoticeTitle == null) {
        break missingId;
      }

      id = R.id.tv_warm_session_subtitle;
      TextView tvWarmSessionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWarmSessionSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_warm_session_title;
      TextView tvWarmSessionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWarmSessionTitle == null) {
        break missingId;
      }

      // The last of the 47 lookups; it runs only when the previous 46 have returned non-null
      // views.
      id = R.id.warm_session_overlay;
      FrameLayout warmSessionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (warmSessionOverlay == null) {
        break missingId;
      }

      // Casting rootView again yields the same object as drawerLayout, so the first and twentieth
      // arguments refer to one view. The argument order mirrors the constructor's parameters one
      // for one.
      return new ActivityMainBinding((DrawerLayout) rootView, btnAppCode, btnFreeRenew, btnPower,
          btnRenewAccess, btnSubscriptionWarningRenew, btnTrialAccess, btnTvAppCode, btnTvMenu,
          cardSelectedKey, cardSelectedServer, cardSubscriptionExpiry, cardSubscriptionWarning,
          cardTrialActivatedNotice, drawerAbout, drawerAppCode, drawerBonus, drawerDownload,
          drawerLanguage, drawerLayout, drawerPanel, drawerProfile, drawerReferral, drawerSettings,
          drawerSupport, drawerWheel, ivPowerPulseInner, ivPowerPulseOuter, mainContent, mainScroll,
          progressBar, toolbar, tvChangeKey, tvChangeServer, tvConnectHint, tvQuickActions,
          tvSelectedKey, tvSelectedServer, tvSubscriptionExpiry, tvSubscriptionExpiryLabel,
          tvSubscriptionExpiryMeta, tvSubscriptionWarningSubtitle, tvSubscriptionWarningTitle,
          tvTestState, tvTrialActivatedNotice, tvTrialNoticeTitle, tvWarmSessionSubtitle,
          tvWarmSessionTitle, warmSessionOverlay);
    }
    // id is always a real R.id value at this point, because it is assigned before each lookup that
    // can break. getResourceName yields the package:type/entry form, for example
    // "com.belvetec.ang:id/btn_power" when the power button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns null. A caller that wants to tolerate a layout
    // lacking one of these views must catch NullPointerException, and it learns only the first
    // missing ID, because the search stops there.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
