/*
 * The React Native bridge's example: it does React Native's part and no more, under Robolectric,
 * with the bridge stand-in and the stories replacement from stubs/. It asks the package for its
 * module and managers, makes a view through each manager and hands it its prop, starts and then
 * dismisses the standalone player, and prints the events that reach the JavaScript side.
 * Run: mvn -q test -Dtest=ReactNativeExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telverio.examples

import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.telverio.androidsdk.TEAM
import com.telverio.androidsdk.startApp
import com.telverio.androidsdk.waitUntil
import com.telverio.reactnativesdk.JoinStoriesModule
import com.telverio.reactnativesdk.JoinStoriesPackage
import com.telverio.reactnativesdk.card.JoinStoriesCardGridManager
import com.telverio.reactnativesdk.card.JoinStoriesCardListManager
import com.telverio.reactnativesdk.thumb.JoinStoriesViewManager
import com.telverio.stubs.ReactNativeStub
import com.telverio.stubs.ShadowArguments
import com.telverio.stubs.ShadowReactBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class, ShadowReactBridge::class])
class ReactNativeExample {

    /**
     * Every onPlayerListener event is expected to carry data with a "listener" entry.
     */
    private fun listenerCalls() = ReactNativeStub.emitted.filter { it.first == "onPlayerListener" }.map { it.second!!.getString("listener") }

    @Test
    fun reactNativeDrivesTheBridge() {
        val activity = startApp()
        // One context for the module and managers, another for the views they make.
        val (appContext, viewContext) = ReactNativeStub.contexts(activity)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)

        val pkg = JoinStoriesPackage()
        // Fails unless the package gives exactly one native module.
        val module = pkg.createNativeModules(appContext).single() as JoinStoriesModule
        val managers = pkg.createViewManagers(appContext)
        println("native module: ${module.name}; view managers: ${managers.joinToString { it.name }}")
        // The module is set up with the team before any view asks for stories.
        module.init(TEAM)

        // One view per manager, each handed its prop as React Native hands it.
        val props = mapOf("thumbView" to "home", "gridCardView" to "sport", "listCardView" to "home")
        for (manager in managers) {
            // Each view gets its own tag, from 1 up to the number of managers.
            val view = manager.createView(managers.indexOf(manager) + 1, viewContext, null, null, JSResponderHandler())
            // Each view sits in its own 150 px tall frame in the activity's content.
            content.addView(FrameLayout(activity).apply { addView(view) }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 150))
            when (manager) {
                is JoinStoriesViewManager -> manager.setPropThumbView(view as com.telverio.reactnativesdk.thumb.RCTJoinStoriesView, JavaOnlyMap.of("alias", props["thumbView"]))
                is JoinStoriesCardGridManager -> manager.setPropGridCardView(view as com.telverio.reactnativesdk.card.RCTJoinStoriesCardGridView, JavaOnlyMap.of("alias", props["gridCardView"]))
                is JoinStoriesCardListManager -> manager.setPropListCardView(view as com.telverio.reactnativesdk.card.RCTJoinStoriesCardListView, JavaOnlyMap.of("alias", props["listCardView"]))
            }
        }
        // Waits for as many listener events as views made here.
        waitUntil { listenerCalls().size == 3 }

        // The 14 settings of JoinStoriesStandaloneConfigIndex, in its order.
        module.startStandAlonePlayer(JavaOnlyArray.of("sport", "10", JavaOnlyMap(), "#000000FF", "bottom", "bottom",
            "false", "true", "0", "4", "#FFFFFF80", "#FFFFFFFF", "3", "2"))
        // The fourth listener event comes from the standalone player.
        waitUntil { listenerCalls().size == 4 }
        module.dismissPlayer()
        // Closing is done only once the dismissed event reaches the JavaScript side.
        waitUntil { "onStoryDismissed" in listenerCalls() }

        // Analytics events are cut to three keys for printing; other events print whole, or null
        // without data.
        ReactNativeStub.emitted.forEach { (name, data) ->
            val shown = if (name == "onAnalyticsCallback") data!!.toHashMap().filterKeys { it in listOf("eventType", "cpWidgetAlias", "eventOwner") } else data?.toHashMap()
            println("to JavaScript: $name $shown")
        }
    }
}
