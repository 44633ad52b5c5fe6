package com.telverio.reactnativesdk.card

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.telverio.reactnativesdk.convertColor
import com.telverio.reactnativesdk.getVerticalAnchor
import com.telverio.reactnativesdk.toMap

/**
 * Bridges the JS "listCardView" prop to an RCTJoinStoriesCardListView; all settings come in one
 * map.
 */
class JoinStoriesCardListManager : SimpleViewManager<RCTJoinStoriesCardListView>() {

  /**
   * Must match the native component name used from JS.
   */
  override fun getName() = "RCTJoinStoriesCardListView"

  override fun createViewInstance(reactContext: ThemedReactContext): RCTJoinStoriesCardListView {
    return RCTJoinStoriesCardListView(reactContext)
  }

  @ReactProp(name = "listCardView")
  fun setPropListCardView(view: RCTJoinStoriesCardListView, bundle: ReadableMap) {

    // A missing alias becomes "" rather than null.
    val tempAlias = bundle.getString("alias").orEmpty()

    if(bundle.hasKey("horizontalMargin")){
      view.setMargin(bundle.getInt("horizontalMargin"))
    }

    if(bundle.hasKey("horizontalPadding")){
      view.setPadding(bundle.getInt("horizontalPadding"))
    }

    if (bundle.hasKey("customParameters")) {
      val customParamsTemp = bundle.getMap("customParameters")
      customParamsTemp?.let {
        val customParameters = it.toMap()
        view.setCustomParameters(customParameters)
      }
    }

    // The double from JS is truncated by toLong(); 1500.7 becomes 1500.
    if(bundle.hasKey("requestTimeoutInterval")){
      view.setRequestTimeoutInterval(bundle.getDouble("requestTimeoutInterval").toLong())
    }

    // Unlike the grid, spacing is applied only when present, with no default here.
    if(bundle.hasKey("spacing")){
      view.setSpacing(bundle.getInt("spacing"))
    }

    if(bundle.hasKey("hasOverlay")){
      view.setHasOverlay(bundle.getBoolean("hasOverlay"))
    }

    if(bundle.hasKey("cardRadius")){
      view.setCardRadius(bundle.getInt("cardRadius"))
    }

    if(bundle.hasKey("cardElevation")){
      view.setCardElevation(bundle.getInt("cardElevation"))
    }

    if(bundle.hasKey("hasPlayButton")){
      view.setHasPlayButton(bundle.getBoolean("hasPlayButton"))
    }

    // In the list, cardSize sets the card width, where the grid uses it for height.
    if(bundle.hasKey("cardSize")){
      view.setCardWidth(bundle.getInt("cardSize"))
    }

    if(bundle.hasKey("withLabel")){
      view.setWithLabel(bundle.getBoolean("withLabel"))
    }

    bundle.getString("fontName")?.let {
      view.setFontName(it)
    }

    bundle.getString("labelColor")?.let {
      view.setLabelColor(it.convertColor())
    }

    if(bundle.hasKey("labelSize")){
      view.setLabelSize(bundle.getInt("labelSize"))
    }

    bundle.getString("playerBackgroundColor")?.let {
      view.setPlayerBackgroundColor(it.convertColor())
    }

    bundle.getString("playerVerticalAnchor")?.let {
      view.setPlayerVerticalAnchor(it.getVerticalAnchor())
    }

    if(bundle.hasKey("playerShowShareButton")){
      view.setPlayerShowShareButton(bundle.getBoolean("playerShowShareButton"))
    }

    if(bundle.hasKey("playerClosingButton")){
      view.setPlayerClosingButton(bundle.getBoolean("playerClosingButton"))
    }

    if(bundle.hasKey("playerHorizontalMargins")){
      view.setPlayerHorizontalMargins(bundle.getInt("playerHorizontalMargins"))
    }

    if(bundle.hasKey("playerCornerRadius")){
      view.setPlayerCornerRadius(bundle.getInt("playerCornerRadius"))
    }

    // hasKey is true for an explicit null value, so getString may pass null to this setter.
    if(bundle.hasKey("playerProgressBarDefaultColor")){
      view.setPlayerProgressBarDefaultColor(bundle.getString("playerProgressBarDefaultColor"))
    }

    if(bundle.hasKey("playerProgressBarFillColor")){
      view.setPlayerProgressBarFillColor(bundle.getString("playerProgressBarFillColor"))
    }

    if(bundle.hasKey("playerProgressBarThickness")){
      view.setPlayerProgressBarThickness(bundle.getInt("playerProgressBarThickness"))
    }

    if(bundle.hasKey("playerProgressBarRadius")){
      view.setPlayerProgressBarRadius(bundle.getInt("playerProgressBarRadius"))
    }

    // Must stay after the setters so the list starts with the configuration already applied.
    view.startCardView(tempAlias)
  }
}
