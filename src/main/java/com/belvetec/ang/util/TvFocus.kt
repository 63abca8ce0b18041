package com.belvetec.ang.util

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.ScrollView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.belvetec.ang.R
import kotlin.math.abs

object TvFocus {
    // TV D-Pad focus feedback:
    //  * A ring (white inner line + blue outer halo) drawn in the view overlay is the indicator.
    //  * No fill-color overriding: buttons keep their own backgrounds.
    //  * A small scale bump, plus elevation for cards and filled buttons.
    // The listener is installed once per window's decorView.
    private const val RING_BLUE = 0xFF156CF7.toInt()

    fun attach(window: Window) {
        val decorView = window.decorView
        // The tag makes a repeated attach on the same window a no-op, so listeners never stack.
        if (decorView.getTag(R.id.tag_tv_focus_listener_installed) == true) return
        decorView.setTag(R.id.tag_tv_focus_listener_installed, true)

        decorView.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            oldFocus?.let { clear(it.target()) }
            newFocus?.let { show(it.target()) }
        }
    }

    // Text fields: draw the ring around the whole TextInputLayout box instead of
    // the inner edit widget.
    private fun View.target(): View {
        var current: ViewParent? = parent
        while (current is View) {
            if (current is TextInputLayout) return current
            current = current.parent
        }
        return this
    }

    private fun View.density() = resources.displayMetrics.density

    /**
     * Radius is never below 6dp. A button 40px tall with cornerRadius 50 gets 20. ImageViews
     * within 4dp of square are drawn as circles.
     */
    private fun View.cornerRadiusPx() = when (this) {
        is MaterialButton -> minOf(cornerRadius.toFloat(), height / 2f)
        is MaterialCardView -> radius
        is TextInputLayout -> boxCornerRadiusTopStart
        is ImageView -> if (abs(width - height) < 4 * density()) width / 2f else 14 * density()
        else -> 14 * density()
    }.coerceAtLeast(6 * density())

    private fun View.ring(): List<GradientDrawable> {
        val d = density()
        val w = width
        val h = height
        val r = cornerRadiusPx()
        // At density 2: white 6px, blue 8px, offset 14px. The white band sits 0..6px outside the
        // view and the blue band 6..14px.
        val strokeWhite = (3 * d).toInt()
        val strokeBlue = (4 * d).toInt()
        val offset = strokeWhite + strokeBlue

        val white = GradientDrawable().apply {
            cornerRadius = r + strokeWhite   // ring hugs the view, no gap
            setStroke(strokeWhite, Color.WHITE)
            shape = GradientDrawable.RECTANGLE
            setBounds(-strokeWhite, -strokeWhite, w + strokeWhite, h + strokeWhite)
        }
        val blue = GradientDrawable().apply {
            cornerRadius = r + offset
            setStroke(strokeBlue, RING_BLUE)
            shape = GradientDrawable.RECTANGLE
            setBounds(-offset, -offset, w + offset, h + offset)
        }
        // The overlay draws in add order, so white is drawn over blue.
        return listOf(blue, white)
    }

    /**
     * Opaque tint means alpha above 200 of 255. A null tint counts as not filled.
     */
    private fun isFilled(button: MaterialButton) =
        button.backgroundTintList?.defaultColor?.let { Color.alpha(it) > 200 } == true

    // Scrolling containers: their parent keeps clipping them so the ring of an
    // item inside stays within the visible area.
    fun isViewport(view: View): Boolean {
        if (view is ScrollView || view is NestedScrollView ||
            view is HorizontalScrollView
        ) return true
        // A RecyclerView placed directly in content_container also counts as a viewport.
        if (view is RecyclerView && view.parent?.let { (it as? View)?.id } == R.id.content_container) return true
        return false
    }

    private fun show(view: View) {
        if (view.width <= 0 || view.height <= 0) return   // skip not-yet-laid-out views
        var p = view.parent
        var child: View = view
        while (p is ViewGroup) {
            // The ring is drawn outside the view's bounds, so ancestors stop clipping. The parent
            // of a viewport keeps clipping. None of these flags is ever restored.
            if (!isViewport(child)) p.clipChildren = false
            p.clipToPadding = false
            child = p
            p = p.parent
        }
        // Removes any earlier ring first, so a repeated show never leaves two rings.
        clear(view)
        // Bring the focused control fully into view (long scrollable screens).
        val pad = (28 * view.density()).toInt()
        // The 28dp margin keeps the ring and the scale bump on screen too.
        view.requestRectangleOnScreen(
            Rect(-pad, -pad, view.width + pad, view.height + pad),
            false,
        )

        val rings = view.ring()
        for (ring in rings) view.overlay.add(ring)
        view.setTag(R.id.tag_tv_focus_ring, rings)

        // Wide controls get a smaller scale bump.
        val wideControl = view.width > 360 * view.density()
        // Cancels a running clear animation so the two do not fight over scale.
        view.animate().cancel()
        val elevate = view is MaterialCardView ||
            (view is MaterialButton && view.strokeWidth == 0 && isFilled(view))
        view.animate()
            .scaleX(if (wideControl) 1.025f else 1.07f)
            .scaleY(if (wideControl) 1.025f else 1.07f)
            .translationZ(if (elevate) 10 * view.density() else 0f)
            .setDuration(130)
            .start()
    }

    private fun clear(view: View) {
        (view.getTag(R.id.tag_tv_focus_ring) as? List<*>)?.let { rings ->
            for (ring in rings) view.overlay.remove(ring as Drawable)
        }
        view.setTag(R.id.tag_tv_focus_ring, null)
        view.animate().cancel()
        view.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(130).start()
    }

}
