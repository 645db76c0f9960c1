package expo.modules.googlepinbitmaps

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * A transparent view laid over the map view that remembers where the last touch landed, in the
 * map view's pixels. It never consumes a touch, so the map still gets it.
 */
internal class TapObserverView(context: Context) : View(context) {
  private var touch: ScreenPoint? = null

  /** Adds this view over [mapView] (full size, on top) unless it is already there. */
  fun ensureIn(mapView: ViewGroup) {
    if (parent === mapView) return
    removeFromParent()
    mapView.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  fun removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
  }

  /** The last touch position, or null before any touch. */
  fun recentTouch(): ScreenPoint? = touch

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN || event.actionMasked == MotionEvent.ACTION_UP) {
      touch = ScreenPoint((event.x + left).toDouble(), (event.y + top).toDouble())
    }
    return false
  }
}
