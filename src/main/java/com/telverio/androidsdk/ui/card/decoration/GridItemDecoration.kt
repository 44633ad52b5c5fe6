package com.telverio.androidsdk.ui.card.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Spacing between the cards of a grid of [column] columns: [spacing] pixels between two columns
 * and between two rows, none on the outer edges.
 */
internal class GridItemDecoration(private val column: Int, private val spacing: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // At least one column, so the divisions below never divide by zero.
        val columns = column.coerceAtLeast(1)
        // The staggered grid places a card in the span it has room for, so the span comes from
        // the layout params once laid out, and from the position before that.
        val span = (view.layoutParams as? StaggeredGridLayoutManager.LayoutParams)
            ?.spanIndex?.takeIf { it >= 0 } ?: (position % columns)
        // Each column gives up the same share of the gaps, e.g. 3 columns and 12 px of spacing
        // give 0/8, 4/4 and 8/0 px left/right.
        outRect.left = span * spacing / columns
        // Right is what the next column's left leaves of the gap, so each gap adds up to spacing,
        // e.g. 8 + 4 = 12.
        outRect.right = spacing - (span + 1) * spacing / columns
        // The first row is found by position, so the first column cards get no top spacing.
        if (position >= column) outRect.top = spacing
    }
}
