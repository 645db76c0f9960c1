package expo.modules.googlepinbitmaps

import org.json.JSONObject

/**
 * The spec of the selected pin that the halo is drawn around, and the halo colour.
 */
data class HaloSource(
  val spec: JSONObject,
  val color: String,
)
