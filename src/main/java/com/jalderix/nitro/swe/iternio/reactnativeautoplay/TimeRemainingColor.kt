package com.jalderix.nitro.swe.iternio.reactnativeautoplay

/**
 * Represents the content color for time to arrival.
 */
enum class TimeRemainingColor(val value: Int) {
  /** The default color. */
  DEFAULT(0),
  /** The green color. */
  GREEN(1),
  /** The orange color. */
  ORANGE(2),
  /** The red color. */
  RED(3);
}
