package expo.modules.googlepinbitmaps

import org.json.JSONObject

/**
 * One marker of a prepared scene, ready to be placed on the map. It stands
 * for either a station or a cluster.
 */
class PreparedMarker(
  val key: String,
  val lat: Double,
  val lon: Double,
  val alpha: Float,
  val z: Float,
  val base: IconSpec,
  val full: IconSpec?,
  val station: PinEntry?,
  val cluster: ClusterEntry?,
  val hitSpec: JSONObject?,
  val halo: HaloSource?,
)
