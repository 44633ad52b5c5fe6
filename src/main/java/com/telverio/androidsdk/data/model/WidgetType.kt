/*
 * Defines fixed widget sizes as numeric strings. CardType is 375 wide by 667 tall, a portrait
 * shape, unlike the square ThumbType.
 */
package com.telverio.androidsdk.data.model

sealed class WidgetType(val height: String, val width: String) {
    object CardType : WidgetType(height = "667", width = "375")

    // 1x1 aspect ratio 150x150=1:1
    object ThumbType : WidgetType(height = "150", width = "150")
}
