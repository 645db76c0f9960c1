package expo.modules.googlepinbitmaps

/**
 * A parsed scene together with its prepared markers and the operator logo
 * URLs they use.
 */
class PreparedScene(
  val scene: PinScene,
  val markers: List<PreparedMarker>,
  val logoUrls: Set<String>,
)
