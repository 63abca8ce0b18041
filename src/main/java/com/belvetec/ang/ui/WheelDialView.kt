/*
 * Draws a wheel whose only inputs are the segment list and rotationDegrees; setting either calls
 * invalidate, so onDraw repaints. onDraw takes every size from the view's current width and
 * height. It rotates the canvas by rotationDegrees and draws each wedge centred on its angle, with
 * its text lines. It then restores the canvas and draws the pointer, so the pointer stays fixed
 * while the wheel turns.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

/**
 * The prize wheel: one wedge per segment under a fixed pointer at the top. At rotation 0 segment 0
 * sits under the pointer and segment i lies i·360/n further round clockwise.
 */
class WheelDialView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    class Segment(val lines: List<String>, @ColorInt val bgColor: Int, @ColorInt val accentColor: Int)

    private var segments: List<Segment> = emptyList()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; isFakeBoldText = true }
    private val oval = RectF()
    private val pointer = Path()

    var rotationDegrees: Float = 0f
        set(value) {
            // Normalises to 0 up to but not including 360: -30 becomes 330, and 725 becomes 5.
            field = ((value % 360f) + 360f) % 360f
            invalidate()
        }

    fun setSegments(segments: List<Segment>) {
        this.segments = segments
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // 0.92 leaves room for the pointer, whose tip sits radius/12 above the rim: 0.92 × 13/12 ≈
        // 0.997 of the half-size, still inside the view.
        val radius = minOf(cx, cy) * 0.92f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
        text.textSize = radius / 9f
        // This guard avoids dividing by zero; with no segments the loop below draws nothing
        // anyway. Six segments give 60.
        val step = if (segments.isEmpty()) 360f else 360f / segments.size
        canvas.save()
        canvas.rotate(rotationDegrees, cx, cy)
        segments.forEachIndexed { i, segment ->
            fill.color = segment.bgColor
            // drawArc's angle 0 is at three o'clock, so -90 moves to the top, and -step/2 centres
            // wedge i on its direction. With four segments, segment 0 spans -135 to -45.
            canvas.drawArc(oval, -90f + i * step - step / 2, step, true, fill)
            canvas.save()
            // After this rotation, text drawn above the centre lands on wedge i's centre line. It
            // starts 0.62 of the radius out, and each further line is 1.2 text heights lower.
            canvas.rotate(i * step, cx, cy)
            text.color = segment.accentColor
            segment.lines.forEachIndexed { line, value ->
                canvas.drawText(value, cx, cy - radius * 0.62f + line * text.textSize * 1.2f, text)
            }
            canvas.restore()
        }
        canvas.restore()
        fill.color = Color.DKGRAY
        pointer.reset()
        // A triangle from just above the rim, pointing down to radius/8 inside it.
        pointer.moveTo(cx - radius / 10, cy - radius - radius / 12)
        pointer.lineTo(cx + radius / 10, cy - radius - radius / 12)
        pointer.lineTo(cx, cy - radius + radius / 8)
        pointer.close()
        canvas.drawPath(pointer, fill)
    }
}
