package expo.modules.googlepinbitmaps

/**
 * An operator logo: its remote [uri] and the local file URI of its downloaded copy.
 */
data class LogoRef(
  val uri: String,
  val localUri: String,
)
