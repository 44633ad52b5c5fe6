/*
 * Bridges a JavaScript card-grid component to RCTJoinStoriesCardGridView. React Native creates the
 * view through createViewInstance. Whenever the gridCardView prop changes, React Native passes the
 * whole prop object as one map to setPropGridCardView. That method copies each recognized key onto
 * the view and fills in grid defaults. Only then does it call startCardView, so the view is fully
 * configured before it starts with the given alias.
 */
package com.telverio.reactnativesdk.card

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.telverio.reactnativesdk.convertColor
import com.telverio.reactnativesdk.getVerticalAnchor
import com.telverio.reactnativesdk.toMap

class JoinStoriesCardGridManager : SimpleViewManager<RCTJoinStoriesCardGridView>() {

  /**
   * Must match the native component name that the JavaScript side requests; renaming it on one
   * side only breaks the link between them.
   */
  override fun getName() = "RCTJoinStoriesCardGridView"

  override fun createViewInstance(reactContext: ThemedReactContext): RCTJoinStoriesCardGridView {
    return RCTJoinStoriesCardGridView(reactContext)
  }

  @ReactProp(name = "gridCardView")
  fun setPropGridCardView(view: RCTJoinStoriesCardGridView, bundle: ReadableMap) {

    // A missing or null alias becomes an empty string, so startCardView always receives a non-null
    // value.
    val alias = bundle.getString("alias").orEmpty()

    // Optional keys follow one rule: when a key is absent, the view keeps whatever value it
    // already had, so dropping a key on the JavaScript side does not reset that setting.
    if (bundle.hasKey("customParameters")) {
      bundle.getMap("customParameters")?.let {
        view.customParameters = it.toMap()
      }
    }

    if(bundle.hasKey("horizontalMargin")){
      view.margin = bundle.getInt("horizontalMargin")
    }

    if(bundle.hasKey("horizontalPadding")){
      view.padding = bundle.getInt("horizontalPadding")
    }

    if(bundle.hasKey("requestTimeoutInterval")){
      // JavaScript numbers arrive as doubles, and toLong truncates toward zero, so 2.9 becomes 2.
      view.requestTimeoutInterval = bundle.getDouble("requestTimeoutInterval").toLong()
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
      // In the grid, cardSize sets the card height, whereas the list manager maps the same key to
      // width.
      view.cardHeight = bundle.getInt("cardSize")
    }

    if(bundle.hasKey("withLabel")){
      view.withLabel = bundle.getBoolean("withLabel")
    }

    bundle.getString("fontName")?.let {
      view.fontName = it
    }

    bundle.getString("labelColor")?.let {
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

    if(bundle.hasKey("playerProgressBarDefaultColor")){
      // These progress bar colors are stored as raw strings, unlike labelColor and
      // playerBackgroundColor, which go through convertColor first.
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

    // Unlike the other keys, column and spacing fall back to fixed defaults of 2 and 8, and the
    // layout is reconfigured on every prop update; a map holding only spacing 12 gives two columns
    // with spacing 12.
    val column = if (bundle.hasKey("column")) bundle.getInt("column") else 2
    val spacing = if (bundle.hasKey("spacing")) bundle.getInt("spacing") else 8
    view.configureGridLayout(spacing = spacing, column = column)

    // Called last so the view starts with every setting above already applied.
    view.startCardView(alias)
  }
}
