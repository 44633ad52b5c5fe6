/*
 * Shows story cards in one horizontal scrolling row, with a scroll listener that tracks viewed
 * items and a SlideItemDecoration for spacing. Each card fills the row height. Its width is either
 * a fixed dp value or the inner height scaled by CARD_SIZE_RATIO.
 */
package com.telverio.androidsdk.ui.card

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.extensions.getDp
import com.telverio.androidsdk.ui.card.decoration.SlideItemDecoration

class ListStoryCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : StoryCardView(
    context, attrs,
    defStyleAttr
) {

    private var layoutManager: LayoutManager? = null
    var spacing = 8
        set(value) {
            field = value
            // Each assignment adds a SlideItemDecoration built with the new spacing value.
            addItemDecoration(SlideItemDecoration(value))
        }

    /**
     * -1 means the width is derived from the row height instead of this fixed dp value.
     */
    var cardWidth = -1

    init {
        layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        setLayoutManager(layoutManager)
        addOnScrollListener(itemsViewedListener)
        addItemDecoration(SlideItemDecoration(spacing))

    }

    override fun addCustomLayoutParam(height: Int, width: Int): ViewGroup.LayoutParams {
        return RecyclerView.LayoutParams(
            if (cardWidth != -1) getDp(cardWidth) else
            ((height-paddingTop-paddingBottom) * CARD_SIZE_RATIO).toInt(), ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}
