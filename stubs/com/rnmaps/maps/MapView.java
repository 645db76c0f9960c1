// Stand-in for react-native-maps' MapView (com.rnmaps.maps): a FrameLayout holding a GoogleMap and
// its MarkerManager; a tap on a marker reaches the map's click listener after the child views.
package com.rnmaps.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.collections.MarkerManager;

public class MapView extends FrameLayout {
  private final GoogleMap map = new GoogleMap(this);
  private final MarkerManager markerManager = new MarkerManager(map);
  private float downX, downY;

  public MapView(Context context) {
    super(context);
  }

  public GoogleMap getMap() {
    return map;
  }

  public MarkerManager getMarkerManager() {
    return markerManager;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    super.dispatchTouchEvent(ev);
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      downX = ev.getX();
      downY = ev.getY();
    } else if (ev.getActionMasked() == MotionEvent.ACTION_UP
        && Math.hypot(ev.getX() - downX, ev.getY() - downY)
            <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
      map.clickMarkerAt(ev.getX(), ev.getY());
    }
    return true;
  }
}
