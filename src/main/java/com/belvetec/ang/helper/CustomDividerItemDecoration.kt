/*
 * Reserves a gap after every item except the last in getItemOffsets and paints the divider into
 * that gap in onDraw, with both using isLast so the two stay in step. With VERTICAL the gap is
 * below each item and is as tall as the drawable's intrinsic height. Any other orientation puts it
 * to the right and makes it as wide as the intrinsic width.
 */
package com.belvetec.ang.helper

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws [divider] between the items of a list (none after the last one), [orientation] being
 * RecyclerView.VERTICAL or HORIZONTAL.
 */
class CustomDividerItemDecoration(
    private val divider: Drawable,
    private val orientation: Int,
) : RecyclerView.ItemDecoration() {

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // Skips the last item and any child that has no adapter position, such as one being
            // removed; getItemOffsets gives those children an empty offset, so there is no gap to
            // paint.
            if (isLast(child, parent)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (orientation == RecyclerView.VERTICAL) {
                // Starts just past the child's bottom margin, which is where the reserved gap
                // begins, and spans the parent's width inside its padding.
                val top = child.bottom + params.bottomMargin
                divider.setBounds(parent.paddingLeft, top, parent.width - parent.paddingRight, top + divider.intrinsicHeight)
            } else {
                val left = child.right + params.rightMargin
                divider.setBounds(left, parent.paddingTop, left + divider.intrinsicWidth, parent.height - parent.paddingBottom)
            }
            divider.draw(canvas)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        when {
            isLast(view, parent) -> outRect.setEmpty()
            orientation == RecyclerView.VERTICAL -> outRect.set(0, 0, 0, divider.intrinsicHeight)
            else -> outRect.set(0, 0, divider.intrinsicWidth, 0)
        }
    }

    private fun isLast(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // With no adapter the count is 0, so only NO_POSITION counts as last. With 5 items,
        // position 4 is last and gets no divider.
        val count = parent.adapter?.itemCount ?: 0
        return position == RecyclerView.NO_POSITION || position == count - 1
    }
}
