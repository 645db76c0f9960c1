// Stands in for the Android Auto library's generated value types named by MapTemplateConfig and TravelEstimates.
package com.jalderix.nitro.swe.iternio.reactnativeautoplay

/** A point on the map surface, in pixels. */
data class Point(val x: Double, val y: Double)

/** The car screen's appearance. */
enum class ColorScheme { LIGHT, DARK }

/** Which stop's travel estimate is shown. */
enum class VisibleTravelEstimate { FIRST, LAST }

/** A button on the map. */
data class NitroMapButton(val id: String)

/** An action in the header. */
data class NitroAction(val title: String)

/** A color for the light and the dark scheme, as ARGB. */
data class NitroColor(val lightColor: Int, val darkColor: Int)

/** A distance in the given unit, e.g. "km". */
data class Distance(val value: Double, val unit: String)

/** A duration in seconds and the time zone of the arrival. */
data class DurationWithTimeZone(val seconds: Double, val timeZone: String)

/** A text shown on the car screen. */
data class AutoText(val text: String)
