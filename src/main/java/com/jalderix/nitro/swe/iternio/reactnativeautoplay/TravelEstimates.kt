/*
 * Holds the remaining distance and time to arrival, an optional time color and trip text, and an
 * optional callback in the _doNotUse slot. The secondary constructor accepts a plain lambda, and
 * the companion factory passes its five arguments unchanged to the primary constructor. equals and
 * hashCode both cover all five fields.
 */
package com.jalderix.nitro.swe.iternio.reactnativeautoplay

import java.util.Objects

/**
 * Estimates for the remaining travel to the destination.
 */
data class TravelEstimates(
  /** The distance dimension to arrival. */
  val distanceRemaining: Distance,
  /** The time to arrival. */
  val timeRemaining: DurationWithTimeZone,
  /** The content color for time to arrival. */
  val timeRemainingColor: TimeRemainingColor?,
  /** The text for trip destination details. */
  val tripText: AutoText?,
  val _doNotUse: Func_void?
) {
  /**
   * A null lambda stays null; otherwise it is wrapped in Func_void_java before the primary
   * constructor runs.
   */
  constructor(
    distanceRemaining: Distance,
    timeRemaining: DurationWithTimeZone,
    timeRemainingColor: TimeRemainingColor?,
    tripText: AutoText?,
    _doNotUse: (() -> Unit)?
  ): this(distanceRemaining, timeRemaining, timeRemainingColor, tripText, if (_doNotUse != null) Func_void_java(_doNotUse) else null)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TravelEstimates) return false
    // Compares field by field; _doNotUse matches only if the two callback objects' own equals says
    // so.
    return Objects.deepEquals(distanceRemaining, other.distanceRemaining) &&
      Objects.deepEquals(timeRemaining, other.timeRemaining) &&
      Objects.deepEquals(timeRemainingColor, other.timeRemainingColor) &&
      Objects.deepEquals(tripText, other.tripText) &&
      Objects.deepEquals(_doNotUse, other._doNotUse)
  }

  override fun hashCode(): Int {
    // Hashes the same five fields equals compares, so equal instances hash alike.
    return arrayOf<Any?>(distanceRemaining, timeRemaining, timeRemainingColor, tripText, _doNotUse).contentDeepHashCode()
  }

  companion object {
    @JvmStatic
    private fun fromCpp(distanceRemaining: Distance, timeRemaining: DurationWithTimeZone, timeRemainingColor: TimeRemainingColor?, tripText: AutoText?, _doNotUse: Func_void?): TravelEstimates {
      return TravelEstimates(distanceRemaining, timeRemaining, timeRemainingColor, tripText, _doNotUse)
    }
  }
}
