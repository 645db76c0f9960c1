// Stand-in for Google Maps' GoogleMap (play-services-maps): markers, a camera, its projection over
// the map view, and the marker click listener.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  private final View view;
  private final List<Marker> markers = new ArrayList<>();
  private OnMarkerClickListener clickListener;
  private LatLng target = new LatLng(0, 0);
  private float zoom;

  /** Made by the map view it draws into. */
  public GoogleMap(View view) {
    this.view = view;
  }

  public Projection getProjection() {
    return new Projection(target, zoom, view.getWidth(), view.getHeight());
  }

  public void moveCamera(CameraUpdate update) {
    target = update.target;
    zoom = update.zoom;
  }

  public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    clickListener = listener;
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(markers, options);
    markers.add(marker);
    return marker;
  }

  /** Not in the real API: the markers on the map, in the order they were added. */
  public List<Marker> getMarkers() {
    return new ArrayList<>(markers);
  }

  /**
   * Not in the real API: a tap at (x, y) px goes to the click listener with the topmost marker
   * (highest zIndex, then latest added) whose icon box contains it.
   */
  public void clickMarkerAt(float x, float y) {
    Projection projection = getProjection();
    Marker hit = null;
    for (Marker m : markers) {
      Bitmap b = m.getIcon().getBitmap();
      Point p = projection.toScreenLocation(m.getPosition());
      float left = p.x - m.getAnchorU() * b.getWidth();
      float top = p.y - m.getAnchorV() * b.getHeight();
      boolean inside = x >= left && x < left + b.getWidth() && y >= top && y < top + b.getHeight();
      if (inside && (hit == null || m.getZIndex() >= hit.getZIndex())) hit = m;
    }
    if (hit != null && clickListener != null) clickListener.onMarkerClick(hit);
  }
}
