// Stand-in for MapLibre React Native's map view manager: keeps the pixel ratio that the next map view it
// creates is given.
package org.maplibre.reactnative.components.mapview;

public class MLRNMapViewManager {
  private static Float sNextPixelRatio;

  public static synchronized void setNextPixelRatio(float ratio) {
    sNextPixelRatio = ratio;
  }

  /** The ratio for the map view being created, used once; null for the default. */
  public static synchronized Float takeNextPixelRatio() {
    Float ratio = sNextPixelRatio;
    sNextPixelRatio = null;
    return ratio;
  }
}
