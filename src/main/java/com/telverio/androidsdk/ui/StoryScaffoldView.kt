/*
 * A horizontal RecyclerView widget that fetches stories for an alias and shows each one as a
 * thumb. Styling properties come from XML attributes in init or from code. They are copied onto
 * every thumb each time a holder binds. startThumbView runs the fetch in mainLocalScope, reports
 * analytics, and installs a StoryScaffoldAdapter only when the list is non-empty. The adapter
 * sizes thumbs from the height recorded in onMeasure. A tap hands the list to onStorySelected and
 * sets player callbacks that stop the thumb's loader and mark stories as viewed.
 */
package com.telverio.androidsdk.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telverio.androidsdk.JoinStoriesEventType
import com.telverio.androidsdk.R
import com.telverio.androidsdk.StoryException
import com.telverio.androidsdk.data.model.StoryValue
import com.telverio.androidsdk.data.model.WidgetType
import com.telverio.androidsdk.ui.thumb.StoryThumbLayout
import kotlinx.coroutines.launch
import retrofit2.HttpException

class StoryScaffoldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseJoinStoriesWidget(context, attrs, defStyleAttr) {

    /**
     * Adjustable horizontal spacing among story thumb views
     */
    var thumbViewSpacing: Int = 32

    /**
     * Modifiable font type of label
     */
    var typeface: Typeface? = null

    /**
     * Modifiable font color of label
     */
    @ColorInt
    var labelColor: Int = Color.BLACK

    /**
     * Modifiable Loader outer-frame colors
     */
    var loaderColors: IntArray = intArrayOf(Color.RED, Color.BLUE)

    /**
     * Modifiable ring view width under Loader
     */
    var loaderInnerViewWidth: Int = 8

    /**
     * Modifiable ring view colors under Loader
     */
    var loaderInnerViewColor: IntArray = intArrayOf(Color.TRANSPARENT)

    /**
     * Modifiable Loader outer-frame width
     */
    var loaderWidth: Int = 8

    /**
     * Modifiable "story viewed" indicator color
     */
    @ColorInt
    var storyViewedIndicatorColor: Int = Color.GRAY

    /**
     * Modifiable "story viewed" indicator alpha
     */
    var storyViewedIndicatorAlpha: Int = 250

    /**
     * With a label the thumb width is 70% of the view height; without one it takes the whole height
     */
    var withLabel: Boolean = true

    /**
     * Modifiable overlay color for thumb view
     */
    @ColorInt
    var thumbViewOverlayColor: Int = Color.parseColor("#BB4C4C4C")

    /**
     * The layout manager is set before the attributes are read. Each attribute overwrites its
     * property only when the XML supplies it, so unset attributes keep the defaults declared
     * above.
     */
    init {
        layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // Both default-style arguments are 0 here, so the constructor's defStyleAttr is not used
        // when resolving these attributes.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.StoryScaffoldView,
            0, 0
        ).apply {
            try {
                // getInteger reads a plain integer with no dimension conversion. The value is
                // later added straight to a LayoutParams width, so it is used as pixels.
                if (hasValue(R.styleable.StoryScaffoldView_thumbViewSpacing)) {
                    thumbViewSpacing =
                        getInteger(R.styleable.StoryScaffoldView_thumbViewSpacing, 32)
                }
                if (hasValue(R.styleable.StoryScaffoldView_labelColor)) {
                    labelColor = getColor(R.styleable.StoryScaffoldView_labelColor, Color.BLACK)
                }
                if (hasValue(R.styleable.StoryScaffoldView_loaderInnerViewWidth)) {
                    loaderInnerViewWidth =
                        getInteger(R.styleable.StoryScaffoldView_loaderInnerViewWidth, 8)
                }
                if (hasValue(R.styleable.StoryScaffoldView_loaderWidth)) {
                    loaderWidth =
                        getInteger(R.styleable.StoryScaffoldView_loaderWidth, 8)
                }
                if (hasValue(R.styleable.StoryScaffoldView_storyViewedIndicatorColor)) {
                    storyViewedIndicatorColor =
                        getColor(R.styleable.StoryScaffoldView_storyViewedIndicatorColor, Color.GRAY)
                }
                if (hasValue(R.styleable.StoryScaffoldView_storyViewedIndicatorAlpha)) {
                    storyViewedIndicatorAlpha =
                        getInteger(R.styleable.StoryScaffoldView_storyViewedIndicatorAlpha, 250)
                }
                if (hasValue(R.styleable.StoryScaffoldView_storyViewedIndicatorAlpha)) {
                    storyViewedIndicatorAlpha =
                        getInteger(R.styleable.StoryScaffoldView_storyViewedIndicatorAlpha, 250)
                }
                if (hasValue(R.styleable.StoryScaffoldView_thumbViewOverlayColor)) {
                    thumbViewOverlayColor =
                        getColor(R.styleable.StoryScaffoldView_thumbViewOverlayColor, Color.parseColor("#BB4C4C4C"))
                }
            } finally {
                // recycle() sits in finally, so the TypedArray is released even if one of the
                // getters throws.
                recycle()
            }
        }

        addOnScrollListener(itemsViewedListener)
    }

    /**
     * To start the process of fetching stories
     *
     * @param joinAlias           the name of the story environment
     * @param timeout             the fetch timeout, by default set to 10
     * @param customParameters    additional parameters passed along with the fetch
     */
    fun startThumbView(joinAlias: String, timeout: Long = 10, customParameters: Map<String, String> = mapOf()) {
        // currentAlias is stored before launching because the adapter's init reads it when it
        // sends the WidgetMounted event.
        currentAlias = joinAlias
        mainLocalScope.launch {
            try {
                // This call runs inside the launched coroutine. startThumbView itself returns
                // before any stories arrive.
                val stories = viewModel.fetchStories(
                    joinAlias = joinAlias,
                    type = WidgetType.ThumbType,
                    timeout = timeout,
                    playerShowShareButton = _storyPlayer.playerShowShareButton,
                    options = customParameters
                )
                // StoriesFetched is reported before the empty check, so it is sent for an empty
                // result too.
                viewModel.sendEvent(context.getString(R.string.event_storiesFetched), joinAlias) {
                    analyticsCallback?.onAnalyticsCallback(JoinStoriesEventType.StoriesFetched, it)
                }
                // An empty result returns before any adapter is assigned, so an adapter set by an
                // earlier call stays in place.
                if (stories.isEmpty()) {
                    joinStoriesListener?.onStoryFetchEmpty()
                    return@launch
                }

                // The adapter computes its thumb width once, at construction, from the
                // containerHeight recorded at that moment. If no measure pass has run yet,
                // containerHeight is still 0.
                adapter = StoryScaffoldAdapter(stories)
                joinStoriesListener?.onStoryFetchSuccess()
            } catch (ex: HttpException) {
                // A null exception message becomes an empty string. The HTTP status code is passed
                // along as the error code.
                joinStoriesListener?.onStoryFetchError(StoryException(ex.message ?: "", ex.code()))
            }
        }
    }

    private var containerWidth: Int = 0
    private var containerHeight: Int = 0
    /**
     * These are the sizes from the measure specs, not the final measured size. Under an
     * UNSPECIFIED spec the size can be 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        containerWidth = MeasureSpec.getSize(widthMeasureSpec)
        containerHeight = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    internal val viewModel = JoinStoryViewModel.getInstance(context)

    inner class StoryScaffoldAdapter(private val stories: List<StoryValue>) :
        RecyclerView.Adapter<StoryPlayerViewHolder>() {

        // For example, containerHeight 200 with a label gives width 140. Without a label the width
        // is 200.
        val width: Int = if (withLabel) (containerHeight * 0.7).toInt() else containerHeight

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): StoryPlayerViewHolder {
            return StoryPlayerViewHolder(StoryThumbLayout(parent.context).apply {
                // The spacing is added to each item's own width rather than set as a margin. With
                // width 140 and the default spacing of 32, each item is 172 wide and as tall as
                // the container.
                layoutParams = LinearLayout.LayoutParams(
                    this@StoryScaffoldAdapter.width + this@StoryScaffoldView.thumbViewSpacing,
                    this@StoryScaffoldView.containerHeight
                )
            })
        }

        override fun getItemCount(): Int = stories.size

        override fun onBindViewHolder(
            holder: StoryPlayerViewHolder,
            position: Int
        ) {
            holder.bind(stories, position)
        }

        // Property initializers and init blocks run in declaration order, so width is already set
        // when this runs. WidgetMounted is sent once per adapter instance.
        init {
            viewModel.sendEvent(context.getString(R.string.event_widgetMounted), currentAlias) {
                analyticsCallback?.onAnalyticsCallback(JoinStoriesEventType.WidgetMounted, it)
            }
        }
    }

    inner class StoryPlayerViewHolder (val item: StoryThumbLayout): RecyclerView.ViewHolder(item) {
        /**
         * Every styling property is copied again on each bind. Changes made to the view's
         * properties after the adapter exists show up the next time a thumb is bound.
         */
        fun bind(stories: List<StoryValue>, position: Int) {
            val story = stories[position]
            item.apply {
                withLabel = this@StoryScaffoldView.withLabel
                typeface = this@StoryScaffoldView.typeface
                labelColor = this@StoryScaffoldView.labelColor
                loaderColors = this@StoryScaffoldView.loaderColors
                loaderInnerViewWidth = this@StoryScaffoldView.loaderInnerViewWidth
                loaderInnerViewColor = this@StoryScaffoldView.loaderInnerViewColor
                loaderWidth = this@StoryScaffoldView.loaderWidth
                storyViewedIndicatorColor = this@StoryScaffoldView.storyViewedIndicatorColor
                storyViewedIndicatorAlpha = this@StoryScaffoldView.storyViewedIndicatorAlpha
                thumbViewOverlayColor = this@StoryScaffoldView.thumbViewOverlayColor
            }
            // These player callbacks are set only when this thumb is tapped. That way they capture
            // this holder's item and the position it was bound at.
            item.loadStory(story) { storyValue ->
                onStorySelected(stories, storyValue)
                // When the player starts, the loader on the tapped thumb stops and the listener is
                // told the player has loaded.
                _storyPlayer.setOnPlayerStarted {
                    joinStoriesListener?.onStoryPlayerOnlyLoaded()
                    item.stopLoading()
                }
                _storyPlayer.setOnPlayerDismissed {
                    item.stopLoading()
                }
                // The viewed state is saved through the view model, so later binds see it through
                // isStoryViewed.
                _storyPlayer.setOnStorySelected { selectedStory, selectedPosition ->
                    viewModel.saveStoryViewed(selectedStory)
                    item.setStoryViewed()
                    // The tapped thumb is updated directly. Any other selected position is
                    // rebound, which lets its own bind pick up the saved viewed state.
                    if (selectedPosition != position) adapter?.notifyItemChanged(selectedPosition)
                }
            }

            // Runs on every bind because holders are recycled, so a reused thumb also drops the
            // viewed state of its previous story.
            item.setStoryViewed(viewModel.isStoryViewed(story))
        }
    }
}
