package expo.modules.googlepinbitmaps

import com.google.android.gms.maps.model.BitmapDescriptor

/**
 * A pin bitmap plus its anchor, given as fractions of the bitmap size.
 */
class PinIcon(
  val descriptor: BitmapDescriptor,
  val anchorU: Float,
  val anchorV: Float
)
