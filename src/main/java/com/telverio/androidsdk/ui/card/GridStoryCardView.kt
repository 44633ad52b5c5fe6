/*
 * Shows story cards in a vertical staggered grid. It starts with two columns and the scroll
 * listener for viewed items. configureGridLayout replaces the layout manager and swaps in a
 * GridItemDecoration for the new column count and spacing. addCustomLayoutParam gives each card
 * the full column width and a height that is either fixed or derived from that width.
 */
package com.telverio.androidsdk.ui.card

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.telverio.androidsdk.extensions.getDp
import com.telverio.androidsdk.ui.card.decoration.GridItemDecoration

class GridStoryCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    StoryCardView(context, attrs, defStyleAttr) {

    private var column = 0
    private var spacing = 0
    private var layoutManager: LayoutManager? = null
    /**
     * -1 means the card height is derived from the available width instead of this fixed dp value.
     */
    var cardHeight = -1

    init {
        layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        setLayoutManager(layoutManager)
        addOnScrollListener(itemsViewedListener)
    }

    fun configureGridLayout(spacing: Int, column: Int) {
        this.column = column
        this.spacing = spacing
        layoutManager = StaggeredGridLayoutManager(column, StaggeredGridLayoutManager.VERTICAL)
        setLayoutManager(layoutManager)
        // Only the first GridItemDecoration is removed, so repeated calls replace the spacing
        // instead of stacking it.
        if (itemDecorationCount > 0)
            for (i in 0 until itemDecorationCount) {
                if (getItemDecorationAt(i) is GridItemDecoration) {
                    removeItemDecorationAt(i)
                    break
                }
            }
        addItemDecoration(GridItemDecoration(column, spacing))
    }

    override fun addCustomLayoutParam(height: Int, width: Int): ViewGroup.LayoutParams {
        return RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (cardHeight != -1) getDp(cardHeight.plus(spacing))  else ( ((width-paddingLeft-paddingRight-(column-1)*spacing)/(column * CARD_SIZE_RATIO)).toInt())
        )
    }
}
