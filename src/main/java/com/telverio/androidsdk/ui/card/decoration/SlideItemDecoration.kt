package com.telverio.androidsdk.ui.card.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing between the cards of a horizontal list: [spacing] pixels before every card but the
 * first.
 */
internal class SlideItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only cards after the first get spacing, so the first one sits against the start edge.
        if (parent.getChildAdapterPosition(view) > 0) outRect.left = spacing
    }
}
