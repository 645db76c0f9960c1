// Stand-in for maps-utils' MarkerManager (android-maps-utils): named marker collections on one
// GoogleMap, each with its own click listener.
package com.google.maps.android.collections;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library class, this stub answers only marker clicks, not info-window or drag
 * callbacks, and offers no collections named by id.
 */
public class MarkerManager implements GoogleMap.OnMarkerClickListener {
  private final GoogleMap map;
  private final Map<Marker, Collection> owners = new HashMap<>();

  public MarkerManager(GoogleMap map) {
    this.map = map;
    map.setOnMarkerClickListener(this);
  }

  public Collection newCollection() {
    return new Collection();
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    Collection collection = owners.get(marker);
    return collection != null && collection.clickListener != null
        && collection.clickListener.onMarkerClick(marker);
  }

  public class Collection {
    private final List<Marker> markers = new ArrayList<>();
    private GoogleMap.OnMarkerClickListener clickListener;

    public Marker addMarker(MarkerOptions options) {
      Marker marker = map.addMarker(options);
      markers.add(marker);
      owners.put(marker, this);
      return marker;
    }

    public boolean remove(Marker marker) {
      if (!markers.remove(marker)) return false;
      owners.remove(marker);
      marker.remove();
      return true;
    }

    public void clear() {
      for (Marker marker : new ArrayList<>(markers)) remove(marker);
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
      clickListener = listener;
    }

    public java.util.Collection<Marker> getMarkers() {
      return Collections.unmodifiableList(markers);
    }
  }
}
