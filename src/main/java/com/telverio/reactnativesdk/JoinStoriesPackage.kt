package com.telverio.reactnativesdk

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.telverio.reactnativesdk.card.JoinStoriesCardGridManager
import com.telverio.reactnativesdk.card.JoinStoriesCardListManager
import com.telverio.reactnativesdk.thumb.JoinStoriesViewManager

/**
 * The bridge's way into React Native: an app lists it among its packages, and React Native asks it
 * for the native module and the three view managers.
 */
class JoinStoriesPackage : ReactPackage {
    /**
     * React Native asks for these once per ReactApplicationContext, so a new context gets its own
     * JoinStoriesModule.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(JoinStoriesModule(reactContext))

    /**
     * Each manager serves every view of its kind, so state for one view belongs on that view, not
     * in its manager.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(JoinStoriesViewManager(), JoinStoriesCardGridManager(), JoinStoriesCardListManager())
}
