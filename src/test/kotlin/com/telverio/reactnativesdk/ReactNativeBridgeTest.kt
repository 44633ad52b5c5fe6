/*
 * Runs the React Native package, its module and its three view managers under Robolectric, with no
 * JavaScript runtime. The shadows and ReactNativeStub stand in for the native bridge, and every
 * event the native side emits is collected in ReactNativeStub.emitted. Each test mounts views the
 * way React Native does, or calls the module directly. It then waits for the listener names and
 * analytics events it expects to show up in that list. One test moves the main looper's clock in
 * 16 ms steps to count the layouts done per frame.
 */
package com.telverio.reactnativesdk

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.telverio.androidsdk.TEAM
import com.telverio.androidsdk.children
import com.telverio.androidsdk.config.PlayerStandaloneAnimationOrigin
import com.telverio.androidsdk.config.PlayerVerticalAnchor
import com.telverio.androidsdk.data.repository.local.JoinLocalRepository
import com.telverio.androidsdk.startApp
import com.telverio.androidsdk.ui.player.StoryPlayer
import com.telverio.androidsdk.ui.player.item.JavascriptHandler
import com.telverio.androidsdk.ui.player.item.StoryPlayerItem
import com.telverio.androidsdk.waitUntil
import com.telverio.reactnativesdk.card.JoinStoriesCardGridManager
import com.telverio.reactnativesdk.card.JoinStoriesCardListManager
import com.telverio.reactnativesdk.thumb.JoinStoriesViewManager
import com.telverio.stubs.ReactNativeStub
import com.telverio.stubs.ShadowArguments
import com.telverio.stubs.ShadowReactBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * ShadowArguments makes Arguments return Java-only maps and arrays, and ShadowReactBridge makes
 * loading the native library a no-op.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowReactBridge::class])
class ReactNativeBridgeTest {
    private lateinit var activity: Activity
    private lateinit var appContext: ReactApplicationContext
    private lateinit var viewContext: ThemedReactContext
    /**
     * The activity's root content view, where the mount slots and the players end up.
     */
    private val content get() = activity.findViewById<ViewGroup>(android.R.id.content)

    @Before
    fun setUp() {
        activity = startApp()
        // The emitted list lives on a shared object, so it is cleared before each test to keep
        // events from earlier tests out.
        ReactNativeStub.emitted.clear()
        // contexts also pauses the choreographer so that frames come every 16 ms of looper time.
        ReactNativeStub.contexts(activity).let { (app, themed) -> appContext = app; viewContext = themed }
    }

    /**
     * Events emitted with null data make this throw.
     */
    private fun emitted(name: String) = ReactNativeStub.emitted.filter { it.first == name }.map { it.second!! }

    private fun listenerCalls() = emitted("onPlayerListener").map { it.getString("listener") }

    /**
     * A view made and handed its prop as React Native does, in a 200 px high slot of the screen.
     */
    private fun <V : View> mount(manager: ViewManager<V, *>, prop: (V) -> Unit): V {
        // Tag 1 and a fresh JSResponderHandler are enough for createView here.
        val view = manager.createView(1, viewContext, null, null, JSResponderHandler())
        // The FrameLayout wrapper is the slot that viewsLayThemselvesOutEachFrameOnlyWhileAttached
        // later detaches and attaches again.
        content.addView(FrameLayout(activity).apply { addView(view) }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 200))
        prop(view)
        return view
    }

    @Test
    fun packageGivesTheModuleAndTheThreeManagersAndInitStoresTheTeam() {
        val pkg = JoinStoriesPackage()
        val module = pkg.createNativeModules(appContext).single() as JoinStoriesModule
        assertEquals("JoinStoriesModule", module.name)
        assertEquals(listOf("RCTJoinStoriesView", "RCTJoinStoriesCardGridView", "RCTJoinStoriesCardListView"),
            pkg.createViewManagers(appContext).map { it.name })

        module.init("other-team")
        assertEquals("other-team", JoinLocalRepository.getInstance(activity).teamId)
        // Sets the stored team back to TEAM, the owner that the other tests check their events
        // against.
        module.init(TEAM)
    }

    @Test
    fun eachPropShowsItsAliasStoriesAndEmitsTheEvents() {
        val thumb = mount(JoinStoriesViewManager()) { v -> JoinStoriesViewManager().setPropThumbView(v, JavaOnlyMap.of("alias", "home", "containerDimension", 120)) }
        val grid = mount(JoinStoriesCardGridManager()) { v -> JoinStoriesCardGridManager().setPropGridCardView(v, JavaOnlyMap.of("alias", "sport", "column", 2)) }
        val list = mount(JoinStoriesCardListManager()) { v -> JoinStoriesCardListManager().setPropListCardView(v, JavaOnlyMap.of("alias", "home")) }
        // Waits for one listener call per view and at least two analytics events per view.
        waitUntil { listenerCalls().size == 3 && emitted("onAnalyticsCallback").size >= 6 }

        assertEquals(listOf("onStoryFetchSuccess"), listenerCalls().distinct())
        // Only one success event carries itemCount, and its 2 matches the two stories behind the
        // grid's sport alias.
        assertEquals(2, emitted("onPlayerListener").single { it.hasKey("itemCount") }.getInt("itemCount"))
        // Each mounted view's first child is the list it shows.
        val widgets = listOf(thumb, grid, list).map { (it as ViewGroup).getChildAt(0) as ViewGroup }
        waitUntil { widgets.all { it.childCount > 0 } }
        // Three home stories for the thumb row and the list, two sport stories for the grid.
        assertEquals(listOf(3, 2, 3), widgets.map { (it as androidx.recyclerview.widget.RecyclerView).adapter!!.itemCount })
        val fetched = emitted("onAnalyticsCallback").filter { it.getString("eventType") == "storiesFetched" }
        // The thumb row and the list share the home alias, so the set has two entries.
        assertEquals(setOf("home", "sport"), fetched.map { it.getString("cpWidgetAlias") }.toSet())
        assertEquals(setOf(TEAM), fetched.map { it.getString("eventOwner") }.toSet())
        // Each view put its player's container in the content view.
        assertEquals(3, content.children().count { it is StoryPlayer })
    }

    @Test
    fun viewsLayThemselvesOutEachFrameOnlyWhileAttached() {
        val views = listOf(
            mount(JoinStoriesViewManager()) { v -> JoinStoriesViewManager().setPropThumbView(v, JavaOnlyMap.of("alias", "home")) },
            mount(JoinStoriesCardGridManager()) { v -> JoinStoriesCardGridManager().setPropGridCardView(v, JavaOnlyMap.of("alias", "sport")) },
            mount(JoinStoriesCardListManager()) { v -> JoinStoriesCardListManager().setPropListCardView(v, JavaOnlyMap.of("alias", "home")) })
        waitUntil { listenerCalls().size == 3 }
        val slots = views.map { it.parent as ViewGroup }
        // Removes the slots so that the views are detached before any counting starts.
        slots.forEach { content.removeView(it) }
        // A one-element IntArray serves as a mutable counter that the listener lambda can update.
        // Each view gets its own counter.
        val layouts = views.map { view -> IntArray(1).also { n -> view.viewTreeObserver.addOnGlobalLayoutListener { n[0]++ } } }
        // A frame's worth of the main looper's clock at a time, five times.
        val frames = { repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) } }
        frames()
        // No layout pass runs while a view is detached.
        assertEquals(listOf(0, 0, 0), layouts.map { it[0] })

        slots.forEach { content.addView(it) }
        frames()
        // Five frames give each reattached view at least five layouts, at least one per frame.
        assertTrue(layouts.all { it[0] >= 5 })
    }

    @Test
    fun unknownAliasEmitsTheFetchError() {
        mount(JoinStoriesCardListManager()) { v -> JoinStoriesCardListManager().setPropListCardView(v, JavaOnlyMap.of("alias", "nowhere")) }
        waitUntil { listenerCalls().isNotEmpty() }
        assertEquals(listOf("onStoryFetchError"), listenerCalls())
    }

    @Test
    fun standalonePlayerOpensReportsAndDismissPlayerClosesIt() {
        // The module is built directly, so no view is mounted and the player below is the only one
        // in content.
        val module = JoinStoriesModule(appContext)
        // Colors in this array use the "#RRGGBBAA" form, so "#101010FF" becomes opaque #101010, as
        // checked below.
        module.startStandAlonePlayer(JavaOnlyArray.of("sport", "10", JavaOnlyMap.of("country", "fr"), "#101010FF", "bottom",
            "center", "false", "true", "0", "4", "#FFFFFF80", "#FF0000FF", "3", "2"))
        waitUntil { "onStoryFetchSuccess" in listenerCalls() }
        val player = content.children().filterIsInstance<StoryPlayer>().single()
        assertEquals(View.VISIBLE, player.visibility)
        assertEquals(Color.parseColor("#101010"), player.playerBackgroundColor)

        // The player's first child must hold items before one can be picked.
        waitUntil { player.childCount > 0 && (player.getChildAt(0) as ViewGroup).childCount > 0 }
        // Picks the item whose WebView is loading the "cup-final" story.
        val item = (player.getChildAt(0) as ViewGroup).children().map { it as StoryPlayerItem }
            .single { (it.getChildAt(0) as WebView).url!!.contains("cup-final") }
        (shadowOf(item.getChildAt(0) as WebView).getJavascriptInterface("JavaScriptHandler") as JavascriptHandler).onStoryReadyAndLoaded()
        waitUntil { "onStoryLoaded" in listenerCalls() }

        module.dismissPlayer()
        waitUntil { "onStoryDismissed" in listenerCalls() }
        // The dismissal made through dismissPlayer is reported with state "manual".
        assertEquals("manual", emitted("onPlayerListener").last().getString("state"))
        assertFalse(player.parent != null)
        // Exactly three listener calls arrive, in this order.
        assertEquals(listOf("onStoryFetchSuccess", "onStoryLoaded", "onStoryDismissed"), listenerCalls())
    }

    @Test
    fun helpersConvertColorsOriginsAnchorsAndMaps() {
        // The last two hex digits are alpha: "#FF000080" gives alpha 0x80 with full red.
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), "#FF000080".convertColor())
        // Six digits parse as an opaque RGB color.
        assertEquals(Color.parseColor("#112233"), "#112233".convertColor())
        assertEquals(PlayerStandaloneAnimationOrigin.TOP_LEFT, "top".getAnimationOrigin())
        assertEquals(PlayerStandaloneAnimationOrigin.TOP_RIGHT, "topRight".getAnimationOrigin())
        // A null origin falls back to BOTTOM.
        assertEquals(PlayerStandaloneAnimationOrigin.BOTTOM, null.getAnimationOrigin())
        assertEquals(PlayerVerticalAnchor.TOP_SAFE_AREA_BRIDGE, "topWithSafeArea".getVerticalAnchor())
        assertEquals(PlayerVerticalAnchor.TOP, "topIgnoringSafeArea".getVerticalAnchor())
        // An unknown anchor string falls back to BOTTOM.
        assertEquals(PlayerVerticalAnchor.BOTTOM, "elsewhere".getVerticalAnchor())
        assertEquals(mapOf("country" to "fr"), JavaOnlyMap.of("country", "fr").toMap())
        // A null map converts to an empty map.
        assertTrue(null.toMap().isEmpty())
    }
}
