package com.telverio.androidsdk.ui.player.item

import android.graphics.Bitmap
import android.webkit.WebChromeClient

/**
 * Gives the story's videos a plain transparent poster instead of the WebView's grey play icon, so
 * the story's own first-frame poster shows while a video loads.
 */
class WebChromeClientCustomPoster : WebChromeClient() {
    /**
     * A new 1×1 ARGB_8888 bitmap is fully transparent, so nothing covers the story's poster.
     */
    override fun getDefaultVideoPoster(): Bitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
}
