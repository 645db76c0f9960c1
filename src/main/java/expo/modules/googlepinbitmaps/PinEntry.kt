/*
 * Holds one pin's coordinates and stack ids, which PinHitTester turns into tap candidate ids.
 */
package expo.modules.googlepinbitmaps

data class PinEntry(
  val id: Int,
  val lat: Double,
  val lon: Double,
  val stackIds: List<Int>,
  val stackLabel: String,
  val backs: List<Int>,
  val fan: Boolean,
  val alpha: Double,
)
