package expo.modules.googlepinbitmaps

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.rnmaps.maps.MapView

/**
 * Renders a react-native-maps MapView into [activity]'s content as the JavaScript side would: its
 * id is the react [tag], laid out at [sizePx] square, the camera on [center] at [zoom].
 */
fun renderMapView(
  activity: Activity,
  tag: Int,
  center: LatLng = LatLng(41.0, 29.0),
  zoom: Float = 14f,
  sizePx: Int = 800,
): MapView {
  val view = MapView(activity)
  view.id = tag
  activity.addContentView(view, FrameLayout.LayoutParams(sizePx, sizePx))
  val exactly = View.MeasureSpec.makeMeasureSpec(sizePx, View.MeasureSpec.EXACTLY)
  view.measure(exactly, exactly)
  view.layout(0, 0, sizePx, sizePx)
  view.map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom))
  return view
}

/** A finger's tap (DOWN then UP) at (x, y) in [view]'s pixels. */
fun tap(view: MapView, x: Float, y: Float) {
  val time = SystemClock.uptimeMillis()
  for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
  }
}
