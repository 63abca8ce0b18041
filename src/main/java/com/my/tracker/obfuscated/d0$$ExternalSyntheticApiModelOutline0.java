/*
 * Static one-line helpers that cast an untyped object to a media-routing or WebView renderer
 * callback type, build a route discovery preference builder or an accessibility event, or forward
 * one setter call to a video player view, popup window or div view wrapper. The parameterless m
 * has an empty body.
 */
package com.my.tracker.obfuscated;

import android.media.MediaRouter2;
import android.media.RouteDiscoveryPreference;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebViewRenderProcessClient;

import com.unity3d.services.ads.video.VideoPlayerView;
import com.yandex.div.core.util.SafePopupWindow;
import com.yandex.div.core.widget.DivViewWrapper;

import java.util.List;

public final /* synthetic */ class d0$$ExternalSyntheticApiModelOutline0 {
    /**
     * Each cast helper throws ClassCastException if the object is of another type; a null passes
     * through.
     */
    public static /* synthetic */ MediaRouter2.ControllerCallback m(Object obj) {
        return (MediaRouter2.ControllerCallback) obj;
    }

    public static /* synthetic */ MediaRouter2.RouteCallback m_4(Object obj) {
        return (MediaRouter2.RouteCallback) obj;
    }

    /**
     * The list is the preferred route features and the boolean requests active scanning, both
     * handed to the builder unchanged.
     */
    public static /* synthetic */ RouteDiscoveryPreference.Builder m(List list, boolean z) {
        return new RouteDiscoveryPreference.Builder(list, z);
    }

    public static /* synthetic */ AccessibilityEvent m(int i) {
        return new AccessibilityEvent(i);
    }

    public static /* synthetic */ WebViewRenderProcessClient m_5(Object obj) {
        return (WebViewRenderProcessClient) obj;
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(VideoPlayerView videoPlayerView, int i) {
        videoPlayerView.setAudioFocusRequest(i);
    }

    public static /* synthetic */ void m(SafePopupWindow safePopupWindow, boolean z) {
        safePopupWindow.setTouchModal(z);
    }

    public static /* synthetic */ void m(DivViewWrapper divViewWrapper, boolean z) {
        divViewWrapper.setDefaultFocusHighlightEnabled(z);
    }
}
