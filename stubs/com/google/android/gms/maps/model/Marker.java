// Stand-in for Google Maps' Marker (play-services-maps): a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
  private final List<Marker> map;
  private LatLng position;
  private BitmapDescriptor icon;
  private float anchorU, anchorV, alpha, zIndex;
  private Object tag;

  /** Made by GoogleMap.addMarker; [map] is the map's marker list. */
  public Marker(List<Marker> map, MarkerOptions o) {
    this.map = map;
    position = o.getPosition();
    icon = o.getIcon();
    anchorU = o.getAnchorU();
    anchorV = o.getAnchorV();
    alpha = o.getAlpha();
    zIndex = o.getZIndex();
  }

  public LatLng getPosition() { return position; }
  public void setPosition(LatLng latLng) { position = latLng; }
  public float getAlpha() { return alpha; }
  public void setAlpha(float value) { alpha = value; }
  public float getZIndex() { return zIndex; }
  public void setZIndex(float value) { zIndex = value; }
  public Object getTag() { return tag; }
  public void setTag(Object value) { tag = value; }

  public void setIcon(BitmapDescriptor descriptor) {
    if (!map.contains(this)) throw new IllegalArgumentException("Marker was removed");
    icon = descriptor;
  }

  public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }

  /** Not in the real API: what the map draws. */
  public BitmapDescriptor getIcon() { return icon; }
  public float getAnchorU() { return anchorU; }
  public float getAnchorV() { return anchorV; }

  public void remove() { map.remove(this); }
}
