/*
 * Bridges a JavaScript card-list component to RCTJoinStoriesCardListView. React Native creates the
 * view via createViewInstance. Each time the listCardView prop changes, React Native hands the
 * whole prop to setPropListCardView as one map. The setter copies each present key onto the view
 * and ends by calling startCardView with the alias, so configuration always precedes start. It
 * mirrors the grid manager, except that it has no grid layout step and treats spacing as a plain
 * optional property.
 */
package com.telverio.reactnativesdk.card

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.telverio.reactnativesdk.convertColor
import com.telverio.reactnativesdk.getVerticalAnchor
import com.telverio.reactnativesdk.toMap

class JoinStoriesCardListManager : SimpleViewManager<RCTJoinStoriesCardListView>() {

  /**
   * Name the JavaScript side uses to look up this native component.
   */
  override fun getName() = "RCTJoinStoriesCardListView"

  override fun createViewInstance(reactContext: ThemedReactContext): RCTJoinStoriesCardListView {
    return RCTJoinStoriesCardListView(reactContext)
  }

  @ReactProp(name = "listCardView")
  fun setPropListCardView(view: RCTJoinStoriesCardListView, bundle: ReadableMap) {

    // An absent or null alias becomes an empty string before it reaches startCardView.
    val alias = bundle.getString("alias").orEmpty()

    // Each optional key is copied only when present; an absent key leaves the view's earlier value
    // in place rather than resetting it.
    if(bundle.hasKey("horizontalMargin")){
      view.margin = bundle.getInt("horizontalMargin")
    }

    if(bundle.hasKey("horizontalPadding")){
      view.padding = bundle.getInt("horizontalPadding")
    }

    if (bundle.hasKey("customParameters")) {
      bundle.getMap("customParameters")?.let {
        view.customParameters = it.toMap()
      }
    }

    if(bundle.hasKey("requestTimeoutInterval")){
      // The double from JavaScript is truncated by toLong, so 1500.7 becomes 1500.
      view.requestTimeoutInterval = bundle.getDouble("requestTimeoutInterval").toLong()
    }

    // Spacing has no default here: without the key, the view keeps its own value.
    if(bundle.hasKey("spacing")){
      view.spacing = bundle.getInt("spacing")
    }

    if(bundle.hasKey("hasOverlay")){
      view.hasOverlay = bundle.getBoolean("hasOverlay")
    }

    if(bundle.hasKey("cardRadius")){
      view.cardRadius = bundle.getInt("cardRadius")
    }

    if(bundle.hasKey("cardElevation")){
      view.cardElevation = bundle.getInt("cardElevation")
    }

    if(bundle.hasKey("hasPlayButton")){
      view.hasPlayButton = bundle.getBoolean("hasPlayButton")
    }

    if(bundle.hasKey("cardSize")){
      // Here cardSize sets the width, while the grid manager applies the same key to the height.
      view.cardWidth = bundle.getInt("cardSize")
    }

    if(bundle.hasKey("withLabel")){
      view.withLabel = bundle.getBoolean("withLabel")
    }

    bundle.getString("fontName")?.let {
      view.fontName = it
    }

    bundle.getString("labelColor")?.let {
      // Only a non-null color string is converted and stored.
      view.labelColor = it.convertColor()
    }

    if(bundle.hasKey("labelSize")){
      view.labelSize = bundle.getInt("labelSize")
    }

    bundle.getString("playerBackgroundColor")?.let {
      view.playerBackgroundColor = it.convertColor()
    }

    bundle.getString("playerVerticalAnchor")?.let {
      view.playerVerticalAnchor = it.getVerticalAnchor()
    }

    if(bundle.hasKey("playerShowShareButton")){
      view.playerShowShareButton = bundle.getBoolean("playerShowShareButton")
    }

    if(bundle.hasKey("playerClosingButton")){
      view.playerClosingButton = bundle.getBoolean("playerClosingButton")
    }

    if(bundle.hasKey("playerHorizontalMargins")){
      view.playerHorizontalMargins = bundle.getInt("playerHorizontalMargins")
    }

    if(bundle.hasKey("playerCornerRadius")){
      view.playerCornerRadius = bundle.getInt("playerCornerRadius")
    }

    // Both progress bar colors are stored as raw strings, without convertColor.
    if(bundle.hasKey("playerProgressBarDefaultColor")){
      view.playerProgressBarDefaultColor = bundle.getString("playerProgressBarDefaultColor")
    }

    if(bundle.hasKey("playerProgressBarFillColor")){
      view.playerProgressBarFillColor = bundle.getString("playerProgressBarFillColor")
    }

    if(bundle.hasKey("playerProgressBarThickness")){
      view.playerProgressBarThickness = bundle.getInt("playerProgressBarThickness")
    }

    if(bundle.hasKey("playerProgressBarRadius")){
      view.playerProgressBarRadius = bundle.getInt("playerProgressBarRadius")
    }

    // Runs after every setter so the view starts with the full configuration.
    view.startCardView(alias)
  }
}
