package expo.modules.googlepinbitmaps

/**
 * The render context of a scene: screen density, locale, pin style and the sprite to draw with.
 */
data class PinContext(
  val density: Double,
  val locale: String,
  val tip: Boolean,
  val spriteUri: String,
  val reduceMotion: Boolean,
)
