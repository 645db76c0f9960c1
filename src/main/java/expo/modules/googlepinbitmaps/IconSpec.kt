package expo.modules.googlepinbitmaps

import org.json.JSONObject

/**
 * A pin bitmap spec together with its cache key.
 */
data class IconSpec(
  val key: String,
  val spec: JSONObject,
)
