package expo.modules.googlepinbitmaps

/**
 * The placed state of one marker; two states are equal when every value is.
 */
data class MarkerState(
  val key: String,
  val lat: Double,
  val lon: Double,
  val alpha: Float,
  val z: Float,
)
