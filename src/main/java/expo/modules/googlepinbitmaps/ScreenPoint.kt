package expo.modules.googlepinbitmaps

/**
 * A point on the screen, in the unit its caller names (pixels or dp).
 */
data class ScreenPoint(
  val x: Double,
  val y: Double,
)
