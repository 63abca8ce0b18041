/*
 * Draws a full-screen dimmed overlay with a clear circular hole over a target rectangle. It adds a
 * pulsing ring around the hole, an arrow and a centered hint text block. A repeating animator
 * updates pulseProgress and invalidates, and onDraw reads that value for the outer ring's radius
 * and alpha. Any touch release or key release calls dismiss, which fades the view out once and
 * then invokes onDismiss.
 */
package com.belvetec.ang.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

class OnboardingSpotlightView(
    context: Context,
    targetRect: Rect,
    private val hintText: String,
    private val dismissText: String = ""
) : View(context) {

    /**
     * Read once when dismiss starts, so a value assigned after that point is never called.
     */
    var onDismiss: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    private fun dp(v: Float) = v * density

    private val cx: Float = targetRect.exactCenterX()
    private val cy: Float = targetRect.exactCenterY()
    /**
     * Covers the larger side of the target plus 26 dp. For example, a 100x40 px target at density
     * 2 gives 50 + 52 = 102 px.
     */
    private val baseRadius: Float =
        (maxOf(targetRect.width(), targetRect.height()) / 2f) + dp(26f)

    private var pulseProgress = 0f

    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#D0000000")
    }
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(2f)
    }
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = dp(2.5f)
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = dp(15f)
        isFakeBoldText = true
    }
    private val subTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B8FFFFFF")
        textSize = dp(12.5f)
    }

    private val pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1600L
        repeatMode = ValueAnimator.RESTART
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            pulseProgress = it.animatedFraction
            invalidate()
        }
    }

    init {
        // The software layer gives the CLEAR circle an offscreen buffer to erase into, so the hole
        // shows the content underneath.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        alpha = 0f
        animate().alpha(1f).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
        pulseAnimator.start()
        // Posted so focus is requested once the view is attached, letting key events reach
        // dispatchKeyEvent.
        post { requestFocus() }
    }

    private var dismissed = false
    private fun dismiss() {
        // Guards against repeated taps or keys restarting the fade or invoking onDismiss twice.
        if (dismissed) return
        dismissed = true
        pulseAnimator.cancel()
        val cb = onDismiss
        animate().alpha(0f).setDuration(180).withEndAction { cb?.invoke() }.start()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> dismiss()
        }
        // Consumes every touch, so views under the overlay receive none.
        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.action) {
            KeyEvent.ACTION_UP -> dismiss()
        }
        // Consumes all key events, including back.
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the infinite animator so it does not keep invalidating a detached view.
        pulseAnimator.cancel()
    }

    private fun buildLayout(text: String, paint: TextPaint, maxWidth: Int): StaticLayout {
        // StaticLayout needs a positive width, so a view narrower than the padding still gets 1
        // px.
        val width = maxOf(1, maxWidth)
        return StaticLayout(
            text,
            paint,
            width,
            Layout.Alignment.ALIGN_CENTER,
            1.1f,
            0f,
            false
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()

        canvas.drawRect(0f, 0f, w, h, overlayPaint)
        canvas.drawCircle(cx, cy, baseRadius, clearPaint)

        val pulseRadius = baseRadius + dp(28f) * pulseProgress
        // The outer ring grows by up to 28 dp and fades from alpha 200 to 0 each cycle. At
        // progress 0.5 it sits 14 dp out with alpha 100.
        ringPaint.alpha = ((1f - pulseProgress) * 200).toInt().coerceIn(0, 255)
        canvas.drawCircle(cx, cy, pulseRadius, ringPaint)

        // The alpha is reset because ringPaint is shared with the pulsing ring drawn just above.
        ringPaint.alpha = 230
        canvas.drawCircle(cx, cy, baseRadius, ringPaint)

        // The arrow and text go above the hole when its center is in the lower half of the view,
        // and below it otherwise.
        val arrowAbove = cy > h / 2f
        val arrowLen = dp(28f)
        val arrowGap = dp(10f)
        val arrowTipLen = dp(8f)
        val textMargin = dp(10f)
        val padding = dp(20f)
        val maxTextWidth = (w - padding * 2).toInt()

        val hintLayout = buildLayout(hintText, textPaint, maxTextWidth)
        val subLayout = buildLayout(
            dismissText.ifEmpty { "Tap the screen or press any button to continue" },
            subTextPaint,
            maxTextWidth
        )
        val textBlockHeight = hintLayout.height + textMargin + subLayout.height
        // Keeps the arrow at least 20 dp from each side edge, even when the target sits near an
        // edge.
        val arrowX = cx.coerceIn(padding, w - padding)
        // Both layouts are maxTextWidth wide with centered lines, so this left offset is about the
        // padding.
        val textCenteredX = (w - maxTextWidth) / 2f

        if (arrowAbove) {
            val tipY = cy - baseRadius - arrowGap
            val baseY = tipY - arrowLen
            canvas.drawLine(arrowX, baseY, arrowX, tipY, arrowPaint)
            val tip = Path().apply {
                moveTo(arrowX - arrowTipLen, tipY - arrowTipLen)
                lineTo(arrowX, tipY)
                lineTo(arrowX + arrowTipLen, tipY - arrowTipLen)
            }
            canvas.drawPath(tip, arrowPaint)
            // The text block ends 12 dp above the arrow's tail.
            val desiredTop = baseY - dp(12f) - textBlockHeight
            drawTextBlock(textBlockHeight, h, canvas, textCenteredX, hintLayout, textMargin, subLayout, desiredTop)
        } else {
            val tipY = cy + baseRadius + arrowGap
            val baseY = tipY + arrowLen
            canvas.drawLine(arrowX, baseY, arrowX, tipY, arrowPaint)
            val tip = Path().apply {
                moveTo(arrowX - arrowTipLen, tipY + arrowTipLen)
                lineTo(arrowX, tipY)
                lineTo(arrowX + arrowTipLen, tipY + arrowTipLen)
            }
            canvas.drawPath(tip, arrowPaint)
            val desiredTop = baseY + dp(12f)
            drawTextBlock(textBlockHeight, h, canvas, textCenteredX, hintLayout, textMargin, subLayout, desiredTop)
        }
    }

    private fun drawTextBlock(
        blockHeight: Float,
        viewHeight: Float,
        canvas: Canvas,
        left: Float,
        hintLayout: StaticLayout,
        spacing: Float,
        subLayout: StaticLayout,
        desiredTop: Float
    ) {
        val minTop = dp(20f)
        // Keeps the block at least 20 dp from both the top and bottom edges.
        val maxTop = viewHeight - dp(20f) - blockHeight
        // The bottom limit wins when the block does not fit between both limits.
        var top = desiredTop
        if (top < minTop) top = minTop
        if (top > maxTop) top = maxTop
        canvas.save()
        canvas.translate(left, top)
        hintLayout.draw(canvas)
        canvas.restore()
        canvas.save()
        // The dismiss text sits below the hint, separated by the 10 dp textMargin passed in as
        // spacing.
        canvas.translate(left, top + hintLayout.height + spacing)
        subLayout.draw(canvas)
        canvas.restore()
    }
}
