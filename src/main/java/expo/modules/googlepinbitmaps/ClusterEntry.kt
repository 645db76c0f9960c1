package expo.modules.googlepinbitmaps

/**
 * One cluster bubble of a scene, with the label drawn on it.
 */
data class ClusterEntry(
  val key: String,
  val lat: Double,
  val lon: Double,
  val count: Int,
  val label: String,
)
