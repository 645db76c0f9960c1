package expo.modules.googlepinbitmaps

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import org.json.JSONArray

/**
 * Tap candidates for pins: a layer-based circle hit test, a coarse screen-distance
 * filter and overlap candidates around a tapped pin.
 */
object PinHitTester {
  private const val METERS_PER_DEGREE = 111_320.0
  /** Default overlap radius in pixels at the tapped zoom. */
  const val OVERLAP_RADIUS_PX = 32.0
  /** Default radius for [coarse]. */
  const val COARSE_HIT_RADIUS_PT = 160.0

  fun visibleHit(
    touch: ScreenPoint,
    candidates: List<HitCandidate>
  ): Int? {
    // Among visible candidates whose circle layers are hit, the highest z wins;
    // on equal z the later candidate wins.
    var itemId: Int? = null
    var bestZ = Float.NEGATIVE_INFINITY
    for (c in candidates) {
      val p = c.point ?: continue
      if (c.alpha <= 0.0) continue
      val w = c.spec.getDouble("width")
      val h = c.spec.getDouble("height")
      val anchor = c.spec.getJSONObject("anchor")
      // Touch in bitmap-local pixels: width 40, anchor x 0.5, touch 3 px right of the point gives
      // x = 23.
      val x = touch.x - p.x + anchor.getDouble("x") * w
      val y = touch.y - p.y + anchor.getDouble("y") * h
      // Checked before the layer walk; equal z passes, so a later candidate can replace an earlier
      // one.
      if (c.z < bestZ) continue
      if (!circleHit(c.spec.getJSONArray("layers"), x, y)) continue
      itemId = c.id
      bestZ = c.z
    }
    return itemId
  }

  /** Recursive circle hit test over the spec's `layers`; groups are searched, other kinds ignored. */
  private fun circleHit(layers: JSONArray, x: Double, y: Double): Boolean {
    for (i in 0 until layers.length()) {
      val l = layers.getJSONObject(i)
      when (l.getString("kind")) {
        "group" -> {
          // Only a group with positive alpha is hit-tested.
          if (!(l.getDouble("alpha") > 0)) continue
          if (circleHit(l.getJSONArray("layers"), x, y)) return true
        }
        "circle" -> {
          // A zero-alpha circle is invisible and must not hit.
          if (l.has("alpha") && l.getDouble("alpha") == 0.0) continue
          val d = hypot(x - l.getDouble("x"), y - l.getDouble("y"))
          val r = l.getDouble("r")
          // A stroked circle hits only on its ring: r 10, stroke 4 hits for d from 8 to 12.
          if (if (l.has("stroke")) abs(d - r) <= l.getDouble("stroke") / 2 else d <= r) {
            return true
          }
        }
      }
    }
    return false
  }

  /**
   * Keeps items whose anchor projects within [radiusPx] px of [touch]. Measures
   * in Web-Mercator space using the probe to learn the px scale, so it needs
   * no live map reference. Pure.
   */
  fun <T> coarse(
    pins: List<T>,
    at: (T) -> Pair<Double, Double>,
    touch: Pair<Double, Double>,
    probe: Pair<Double, Double>,
    probePx: Double,
    radiusPx: Double = COARSE_HIT_RADIUS_PT
  ): List<T> {
    val tx = mercX(touch.first); val ty = mercY(touch.second)
    // Pixels per Mercator unit, from the probe's on-screen distance; a probe on the touch point
    // gives an infinite or NaN scale.
    val px = probePx / hypot(mercX(probe.first) - tx, mercY(probe.second) - ty)
    if (!px.isFinite()) return pins
    // No usable scale: return all pins unfiltered.
    if (px <= 0) return pins
    return pins.filter { p ->
      val (lo, la) = at(p)
      hypot(mercX(lo) - tx, mercY(la) - ty) * px <= radiusPx
    }
  }

  fun candidateIds(
    pins: List<PinEntry>,
    tapped: PinEntry,
    tapZoom: Double,
    radiusPx: Double = OVERLAP_RADIUS_PX
  ): List<Int> {
    if (tapped.fan) return tapped.stackIds
    return mergeCandidateIds(tapped.stackIds, overlapIds(pins, tapped.lon, tapped.lat, radiusPx, tapZoom))
  }

  fun overlapIds(
    pins: List<PinEntry>,
    lon: Double,
    lat: Double,
    radiusPx: Double,
    zoom: Double,
    max: Int = 6
  ): List<Int> {
    val cos = kotlin.math.cos(PI * lat / 180)
    // Meters per pixel at this latitude and zoom.
    val meters = cos * 156_543.03392 / 2.0.pow(zoom)
    // Written as a negated test so a NaN zoom or latitude also returns empty.
    if (!(meters > 0 && radiusPx > 0)) return emptyList()
    val sorted = pins.mapNotNull { pin ->
      val dx = (pin.lon - lon) * cos * METERS_PER_DEGREE
      val dy = (pin.lat - lat) * METERS_PER_DEGREE
      val px = hypot(dx, dy) / meters
      if (px <= radiusPx) pin.id to px else null
    }.sortedBy { (_, px) -> px }
    val ids = ArrayList<Int>()
    for ((id, _) in sorted) {
      // Sorted nearest first, so a repeated id keeps its nearest distance; max counts distinct
      // ids.
      if (id in ids) continue
      ids.add(id)
      if (ids.size >= max) break
    }
    return ids
  }

  fun mergeCandidateIds(stackMembers: List<Int>, boxedIds: List<Int>): List<Int> =
    (stackMembers + boxedIds).filter { it > 0 }.distinct()

  private fun mercX(lon: Double) = (lon + 180) / 360
  private fun mercY(lat: Double): Double {
    val s = sin(lat * PI / 180)
    // Normalized from 0 at the north edge to 1 at the south; latitude 0 gives 0.5.
    return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
  }
}
