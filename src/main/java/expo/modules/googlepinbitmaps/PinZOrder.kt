package expo.modules.googlepinbitmaps

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin

/**
 * Marker z-indices: clusters sit at 1, stations at 2..2.5 and raised
 * stations at 4..4.5, with southern stations drawn above northern ones.
 */
object PinZOrder {
  const val CLUSTER = 1f

  fun station(lat: Double, raised: Boolean): Float =
    (if (raised) 4f else 2f) + (southness(lat) * 0.5).toFloat()

  // Normalized Web Mercator y: 0 at the northern edge, 1 at the southern edge.
  private fun southness(lat: Double): Double {
    // Clamping to ±85 keeps s below 1 so the log stays finite; latitude 0 gives 0.5, a z of 2.25
    // unraised.
    val s = sin(lat.coerceIn(-85.0, 85.0) * PI / 180)
    return (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)).coerceIn(0.0, 1.0)
  }
}
