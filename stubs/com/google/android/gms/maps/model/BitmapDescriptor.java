// Stand-in for Google Maps' BitmapDescriptor (play-services-maps): the bitmap a marker draws.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
  private final Bitmap bitmap;

  BitmapDescriptor(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /** The drawn bitmap (the map reads it; not in the real API). */
  public Bitmap getBitmap() {
    return bitmap;
  }
}
