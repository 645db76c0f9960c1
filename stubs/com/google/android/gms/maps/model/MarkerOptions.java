// Stand-in for Google Maps' MarkerOptions (play-services-maps): the builder of a new marker.
package com.google.android.gms.maps.model;

/**
 * Unlike the library's, this stub isn't Parcelable and lacks title, snippet, rotation and
 * visibility options.
 */
public final class MarkerOptions {
  private LatLng position;
  private BitmapDescriptor icon;
  private float anchorU = 0.5f, anchorV = 1f, alpha = 1f, zIndex;

  public MarkerOptions position(LatLng latLng) { position = latLng; return this; }
  public MarkerOptions icon(BitmapDescriptor descriptor) { icon = descriptor; return this; }
  public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
  public MarkerOptions alpha(float value) { alpha = value; return this; }
  public MarkerOptions zIndex(float value) { zIndex = value; return this; }

  public LatLng getPosition() { return position; }
  public BitmapDescriptor getIcon() { return icon; }
  public float getAnchorU() { return anchorU; }
  public float getAnchorV() { return anchorV; }
  public float getAlpha() { return alpha; }
  public float getZIndex() { return zIndex; }
}
