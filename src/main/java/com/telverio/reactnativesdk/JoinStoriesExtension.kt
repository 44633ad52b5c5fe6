/*
 * Converts values from the React Native bridge into SDK types: colour strings to ints, option
 * strings to player enums, font names to typefaces and a ReadableMap to a string map. The enum and
 * typeface converters fall back to a default on unknown input, while convertColor and toMap can
 * throw.
 */
package com.telverio.reactnativesdk

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface

import com.facebook.react.bridge.ReadableMap
import com.telverio.androidsdk.config.PlayerStandaloneAnimationOrigin
import com.telverio.androidsdk.config.PlayerVerticalAnchor

fun String.convertColor(): Int {
    // A nine-character string is read as #RRGGBBAA and reordered to the #AARRGGBB form that
    // parseColor accepts, so #11223344 becomes #44112233. Other lengths go to parseColor
    // unchanged, and it throws on formats it rejects.
    return if (this.length == 9) {
        Color.parseColor("#" + this.substring(7) + this.substring(1, 3) + this.substring(3, 5) + this.substring(5, 7))
    } else {
        Color.parseColor(this)
    }
}

fun String?.getAnimationOrigin(): PlayerStandaloneAnimationOrigin {
    // Null, "default" and unrecognised names all give BOTTOM, and "top" maps to TOP_LEFT.
    return when (this) {
        "bottom" -> PlayerStandaloneAnimationOrigin.BOTTOM
        "bottomLeft" -> PlayerStandaloneAnimationOrigin.BOTTOM_LEFT
        "bottomRight" -> PlayerStandaloneAnimationOrigin.BOTTOM_RIGHT
        "top" -> PlayerStandaloneAnimationOrigin.TOP_LEFT
        "topLeft" -> PlayerStandaloneAnimationOrigin.TOP_LEFT
        "topRight" -> PlayerStandaloneAnimationOrigin.TOP_RIGHT
        "default" -> PlayerStandaloneAnimationOrigin.BOTTOM
        else -> PlayerStandaloneAnimationOrigin.BOTTOM
    }
}

fun String?.getVerticalAnchor(): PlayerVerticalAnchor {
    // Null or unknown values give BOTTOM.
    return when (this) {
        "bottom" -> PlayerVerticalAnchor.BOTTOM
        "center" -> PlayerVerticalAnchor.CENTER
        "topWithSafeArea" -> PlayerVerticalAnchor.TOP_SAFE_AREA_BRIDGE
        "topIgnoringSafeArea" -> PlayerVerticalAnchor.TOP
        else -> PlayerVerticalAnchor.BOTTOM
    }
}

fun Context?.createTypefaceFromAsset(fontName: String): Typeface {
    val extensions = arrayOf(".ttf", ".otf")
    var typeface: Typeface? = null

    // Tries fonts/<name>.ttf and then .otf, keeping the first that loads; if neither loads,
    // Typeface.DEFAULT is returned.
    for (extension in extensions) {
        try {
            typeface = Typeface.createFromAsset(this?.assets, "fonts/$fontName$extension")
        } catch (e: Exception) {
            // Missing font file for this extension; try the next one
        }
        if (typeface != null) {
            break
        }
    }

    return typeface ?: Typeface.DEFAULT
}

fun ReadableMap?.toMap(): Map<String, String> {
    val map: MutableMap<String, String> = mutableMapOf()
    val objectMap = this?.toHashMap() ?: emptyMap()
    for ((key, value) in objectMap) {
        // Every value must be a non-null String or the cast throws; a null map gives an empty
        // result.
        map[key] = value as String
    }

    return map
}
