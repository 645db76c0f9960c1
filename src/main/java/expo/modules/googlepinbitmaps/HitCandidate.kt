package expo.modules.googlepinbitmaps

import org.json.JSONObject

/**
 * A visible pin that a touch may have hit: its spec, z-index and on-screen anchor point in dp, or
 * no point when it is not on screen.
 */
data class HitCandidate(
  val id: Int,
  val alpha: Double,
  val spec: JSONObject,
  val z: Float,
  val point: ScreenPoint?,
)
