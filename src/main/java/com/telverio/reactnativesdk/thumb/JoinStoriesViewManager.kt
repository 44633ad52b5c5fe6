/*
 * Bridges a JavaScript thumbnail component to RCTJoinStoriesView. React Native builds the view via
 * createViewInstance. Whenever the thumbView prop changes, React Native passes the whole prop as
 * one map to setPropThumbView. That setter copies each recognized key onto the view, converting
 * color strings with convertColor and color arrays into IntArrays. It finishes by calling
 * startThumbView with the alias. Keys missing from the map leave the view's previous values
 * untouched.
 */
package com.telverio.reactnativesdk.thumb

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.telverio.reactnativesdk.convertColor
import com.telverio.reactnativesdk.getVerticalAnchor
import com.telverio.reactnativesdk.toMap

class JoinStoriesViewManager : SimpleViewManager<RCTJoinStoriesView>() {

  /**
   * Name the JavaScript side uses to look up this native component.
   */
  override fun getName() = "RCTJoinStoriesView"

  override fun createViewInstance(reactContext: ThemedReactContext): RCTJoinStoriesView {
    return RCTJoinStoriesView(reactContext)
  }

  @ReactProp(name = "thumbView")
  fun setPropThumbView(view: RCTJoinStoriesView, bundle: ReadableMap) {

    // An absent or null alias becomes an empty string before it reaches startThumbView.
    val alias = bundle.getString("alias").orEmpty()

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
      // The double from JavaScript is truncated by toLong, so 2.9 becomes 2.
      view.requestTimeoutInterval = bundle.getDouble("requestTimeoutInterval").toLong()
    }

    bundle.getString("fontName")?.let {
      view.fontName = it
    }

    bundle.getString("labelColor")?.let {
      view.labelColor = it.convertColor()
    }

    if(bundle.hasKey("thumbViewSpacing")){
      view.thumbViewSpacing = bundle.getInt("thumbViewSpacing")
    }

    if(bundle.hasKey("withLabel")){
      view.withLabel = bundle.getBoolean("withLabel")
    }

    if(bundle.hasKey("loaderInnerViewWidth")){
      view.loaderInnerViewWidth = bundle.getInt("loaderInnerViewWidth")
    }

    // Each array entry must be a string, since the cast fails on anything else; entries are
    // converted in order, so two color strings yield an IntArray of length 2.
    bundle.getArray("loaderInnerViewColor")?.let {
      view.loaderInnerViewColor = (it.toArrayList().map { color ->
        (color as String).convertColor()
      }.toIntArray())
    }

    // Uses the same conversion as the inner view colors; an empty array yields an empty IntArray.
    bundle.getArray("loaderColors")?.let {
      view.loaderColors = (it.toArrayList().map { color ->
        (color as String).convertColor()
      }.toIntArray())
    }

    if(bundle.hasKey("loaderWidth")){
      view.loaderWidth = bundle.getInt("loaderWidth")
    }

    if(bundle.hasKey("storyViewedIndicatorAlpha")){
      view.storyViewedIndicatorAlpha = bundle.getInt("storyViewedIndicatorAlpha")
    }

    if(bundle.hasKey("containerDimension")){
      view.containerDimension = bundle.getInt("containerDimension")
    }

    // These two colors are converted only when a non-null string is present.
    bundle.getString("storyViewedIndicatorColor")?.let {
      view.storyViewedIndicatorColor = it.convertColor()
    }

    bundle.getString("thumbViewOverlayColor")?.let {
      view.thumbViewOverlayColor = it.convertColor()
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

    // Called last so the thumb view starts only after all settings are applied.
    view.startThumbView(alias)
  }
}
