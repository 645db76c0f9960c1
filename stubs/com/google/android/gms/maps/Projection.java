// Stand-in for Google Maps' Projection (play-services-maps): Web Mercator around the camera target,
// a world of 256 * 2^zoom px, the target at the centre of a view of width x height px.
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
  private final double world, cx, cy, width, height;

  Projection(LatLng target, float zoom, int width, int height) {
    world = 256 * Math.pow(2, zoom);
    cx = worldX(target.longitude);
    cy = worldY(target.latitude);
    this.width = width;
    this.height = height;
  }

  public Point toScreenLocation(LatLng location) {
    return new Point(
        (int) Math.round(worldX(location.longitude) - cx + width / 2),
        (int) Math.round(worldY(location.latitude) - cy + height / 2));
  }

  public LatLng fromScreenLocation(Point point) {
    double x = (point.x - width / 2 + cx) / world;
    double y = (point.y - height / 2 + cy) / world;
    return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
  }

  private double worldX(double lon) {
    return (lon + 180) / 360 * world;
  }

  private double worldY(double lat) {
    double s = Math.sin(Math.toRadians(lat));
    return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
  }
}
