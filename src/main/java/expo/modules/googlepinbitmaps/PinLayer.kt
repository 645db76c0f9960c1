package expo.modules.googlepinbitmaps

import android.graphics.Point
import android.os.Handler
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.collections.MarkerManager
import com.rnmaps.maps.MapView
import java.lang.ref.WeakReference

/**
 * The pure diff of [desired] against the keys currently on the map.
 *
 * [current] maps a key to the state last submitted for it, not just its membership.
 *
 * [ScenePlan.remove] is every key in [current] that is no longer wanted, in [current]'s
 * order. [ScenePlan.update] is the keys whose state changed, in [desired]'s order, each
 * judged by its first entry in [desired]. A key absent from [current] is not listed: it
 * is an add.
 */
internal fun planScene(
  current: Map<String, MarkerState>,
  desired: List<MarkerState>
): ScenePlan {
  // Sized at twice the list so it does not rehash while filling.
  val desiredKeys = HashSet<String>(desired.size * 2)

  // Only the first entry for a repeated key is compared.
  val update = ArrayList<String>()
  for (state in desired) {
    // A repeated key is skipped, so it is never listed twice.
    if (!desiredKeys.add(state.key)) continue
    val previous = current[state.key]
    if (previous != null && previous != state) update.add(state.key)
  }

  val remove = ArrayList<String>()
  // Iteration follows current's own key order.
  for (key in current.keys) if (key !in desiredKeys) remove.add(key)

  return ScenePlan(remove, update)
}

/**
 * Owns the native pin markers of one Google map view, tagged with [viewTag]. The markers live in
 * their own collection of the map view's MarkerManager, and a tap observer inside the map view
 * resolves which of several overlapping pins was touched.
 */
internal class PinLayer(
  override val viewTag: Int,
  view: MapView,
  private val icons: PinIconCache,
  private val logos: PinLogoBook,
  private val reprepare: (PinLayer, PinScene) -> Unit,
  private val emit: (String, Map<String, Any?>) -> Unit,
  private val main: Handler,
) : PinLayerRegistry.Layer<MapView> {
  private val viewRef = WeakReference(view)
  private var attachedMap: GoogleMap? = null
  private var attachedManager: MarkerManager? = null
  private var collection: MarkerManager.Collection? = null
  private val tap = TapObserverView(view.context)
  private var appliedSeq: Long? = null
  private var last: PreparedScene? = null

  // key -> live marker (or pending) + its current desired state
  private class Slot(var want: PreparedMarker) {
    var marker: Marker? = null
    var iconKey: String? = null
  }

  private val slots = HashMap<String, Slot>()
  private val stale = HashSet<String>()
  private val pendingAdds = HashSet<String>()
  private val failedIcons = HashSet<String>()
  private val halo = SelectionHaloAnimator(icons)

  override fun isFor(view: MapView) = viewRef.get() == view

  // Re-attach when the map OR its marker manager changes. Idempotent, so it can be called again
  // whenever the layer may have lost its map.
  override fun attach(): Boolean {
    val view = viewRef.get() ?: return false
    val map = view.map ?: return false
    val manager = view.markerManager ?: return false
    if (map != attachedMap || manager != attachedManager) {
      // Clear the old collection's markers before replacing it. Slots keep their `want`, so the
      // replay recreates them.
      dropMarkers()
      attachedMap = map
      attachedManager = manager
      // Clicks on markers of this collection are handled here and consumed.
      collection = manager.newCollection().apply {
        setOnMarkerClickListener { marker ->
          onMarkerClick(marker)
          true
        }
      }
      // force is needed because this scene's seq equals appliedSeq and would otherwise be skipped.
      last?.let { apply(it, force = true) }
    }
    tap.ensureIn(view)
    // Track window attachment so the halo starts and stops with it.
    view.removeOnAttachStateChangeListener(windowWatch)
    view.addOnAttachStateChangeListener(windowWatch)
    return true
  }

  override fun detach() {
    // Tear down synchronously: drop markers + clear state.
    main.removeCallbacks(flushStale)
    main.removeCallbacks(logoWave)
    dropMarkers()
    tap.removeFromParent()
    viewRef.get()?.removeOnAttachStateChangeListener(windowWatch)
    attachedMap = null
    attachedManager = null
    collection = null
    last = null
    appliedSeq = null
    failedIcons.clear()
    viewRef.clear()
  }

  override fun apply(prepared: PreparedScene, force: Boolean) {
    val seq = prepared.scene.seq
    val applied = appliedSeq
    // Older scenes are dropped. The same seq is applied again only with force, which is how
    // attach() replays the last scene onto a new map.
    if (applied != null && (seq < applied || (seq == applied && !force))) return
    // Seq and scene are recorded before the view checks, so a scene that arrives before the map is
    // ready is kept in `last` and replayed by attach().
    appliedSeq = seq
    last = prepared
    val view = viewRef.get() ?: return
    if (collection == null || view.map != attachedMap || view.markerManager != attachedManager) {
      // attach() replays `last` with force when the map or manager changed, so nothing more is
      // done here.
      attach() // not attached to this map (or manager) yet
      return
    }
    tap.ensureIn(view)

    // Slots still waiting for an icon have no marker and are left out of the old state.
    val oldStates = HashMap<String, MarkerState>()
    for ((key, slot) in slots) {
      if (slot.marker != null) oldStates[key] = state(slot.want)
    }
    val plan = planScene(oldStates, prepared.markers.map(::state))
    stale.addAll(plan.remove)
    val toUpdate = plan.update.toHashSet()
    val keep = HashSet<String>(prepared.markers.size * 2)
    // Sync every desired marker (even unchanged ones) so their payload is the LATEST scene,
    // then mutate only diff-changed live markers.
    for (m in prepared.markers) {
      keep.add(m.key)
      // A key that is back in the scene is rescued from pending eviction.
      stale.remove(m.key)
      val slot = slots.getOrPut(m.key) { Slot(m) }
      slot.want = m
      if (toUpdate.contains(m.key)) {
        // No live marker yet. show() will later create it from the latest `want`, so there is
        // nothing to move.
        val existing = slot.marker ?: continue
        val prevState = oldStates.getValue(m.key)
        if (prevState.lat != m.lat || prevState.lon != m.lon) {
          existing.position = LatLng(m.lat, m.lon)
        }
        if (prevState.alpha != m.alpha) existing.alpha = m.alpha
        if (prevState.z != m.z) existing.zIndex = m.z
      }
    }
    // Keys gone from the scene AND already removed: drop their bookkeeping.
    for (key in slots.keys.toList()) {
      // Keys dropped from the scene that still have a live marker stay until removeStale() evicts
      // them.
      if (key !in keep && slots[key]?.marker == null) {
        slots.remove(key)
        pendingAdds.remove(key)
      }
    }

    // Diff has been applied, so every live marker points at its target resource. If fetches
    // settled synchronously (cache hits) nothing is pending below and the scene cut completes
    // right here; otherwise completion runs in the fetch callbacks through settle().
    for (m in prepared.markers) slots[m.key]?.let { resolveIcon(it) }
    updateHalo()
    main.removeCallbacks(flushStale)
    // Stale markers stay on screen at most HANDOFF_MS (800 ms). settle() evicts them sooner once
    // every add has an icon.
    if (stale.isNotEmpty()) main.postDelayed(flushStale, HANDOFF_MS)
    settle()
  }

  private fun state(m: PreparedMarker) = MarkerState(m.key, m.lat, m.lon, m.alpha, m.z)

  // Select the final icon when its fetch settles, else show the base, else keep whatever shows.
  // `pendingAdds` gates the scene cut: it closes only once every newly-added desired marker has
  // been created with an icon.
  private fun resolveIcon(slot: Slot) {
    val want = slot.want
    if (halo.animating(want.key) && slot.marker != null) return // halo owns the icon
    val full = want.full
    val fullIcon = if (full != null) icons.get(full.key) else null
    val baseIcon = icons.get(want.base.key)
    if (full != null && fullIcon != null) show(slot, full.key, fullIcon)
    else if (baseIcon != null) show(slot, want.base.key, baseIcon)

    // Fetch the next icon that is not ready yet: the base first when nothing is cached, then the
    // full icon. Icons whose fetch failed are not requested again.
    val needed = when {
      // Nothing cached → fetch base. Full cached, or no full variant → nothing to fetch. Base
      // cached only → fetch full.
      fullIcon == null && baseIcon == null -> want.base
      fullIcon != null || full == null -> null
      else -> full
    }
    if (needed == null || needed.key in failedIcons) {
      // A slot with no icon and no fetch to make is dropped from pendingAdds so the scene cut does
      // not wait on it forever.
      if (fullIcon == null && baseIcon == null) pendingAdds.remove(want.key)
      return
    }
    if (slot.marker == null) pendingAdds.add(want.key)
    val ctx = last?.scene?.ctx ?: return
    icons.request(needed, ctx.density, ctx.spriteUri, true) { bitmap ->
      if (bitmap == null) failedIcons.add(needed.key)
      val current = slots[want.key] ?: return@request
      // Act only if the requested key is still (part of) what this slot wants.
      if (current.want.base.key != needed.key && current.want.full?.key != needed.key) return@request
      resolveIcon(current)
      // The selected marker may only now have an icon for its halo.
      if (current.want.halo != null) updateHalo()
      settle()
    }
  }

  private fun show(slot: Slot, iconKey: String, icon: PinIcon) {
    val want = slot.want
    val existing = slot.marker
    if (existing == null) {
      val coll = collection ?: return
      val options =
        MarkerOptions()
          .position(LatLng(want.lat, want.lon))
          .icon(icon.descriptor)
          .anchor(icon.anchorU, icon.anchorV)
          .alpha(want.alpha)
          .zIndex(want.z)
      val marker = coll.addMarker(options)
      marker.tag = want.key
      slot.marker = marker
      slot.iconKey = iconKey
      pendingAdds.remove(want.key)
    } else if (slot.iconKey != iconKey) {
      try {
        existing.setIcon(icon.descriptor)
        existing.setAnchor(icon.anchorU, icon.anchorV)
        slot.iconKey = iconKey
      } catch (_: IllegalArgumentException) {
        // marker already removed
      }
    }
  }

  // Reveal gate: once every add in this scene has an icon, evict stale markers and start the
  // logo fetch.
  private fun settle() {
    // Stale markers are kept until every newly added marker is visible, so old pins never vanish
    // before their replacements.
    if (pendingAdds.isNotEmpty()) return
    if (stale.isNotEmpty()) removeStale()
    val logoUrls = last?.logoUrls ?: return
    logos.fetch(logoUrls) {
      // Coalesce logo arrivals into a single re-prepare.
      main.removeCallbacks(logoWave)
      main.postDelayed(logoWave, LOGO_BATCH_MS)
    }
  }

  private fun removeStale() {
    main.removeCallbacks(flushStale)
    for (key in stale) {
      val slot = slots[key] ?: continue
      if (halo.owns(key)) halo.stop()
      slot.marker?.let { collection?.remove(it) }
      slots.remove(key)
    }
    stale.clear()
  }

  private fun updateHalo() {
    val scene = last?.scene
    val target = last?.markers?.firstOrNull { it.halo != null }
    val slot = target?.let { slots[it.key] }
    val view = viewRef.get()
    val attached = view != null && view.isAttachedToWindow
    // The halo runs only when the selected marker is live, reduce-motion is off and the map view
    // is in a window.
    if (scene != null && target != null && slot?.marker != null && !scene.ctx.reduceMotion && attached) {
      if (!halo.owns(target.key)) {
        // A new selection: restore the icon of the previously haloed marker.
        halo.stop()?.let { prev -> slots[prev]?.let { prevSlot -> prevSlot.iconKey = null; resolveIcon(prevSlot) } }
      }
      // If showing stops a halo that was running on this key, restore the marker's own icon.
      val wasAnimating = halo.animating(target.key)
      halo.show(target.key, slot.marker!!, requireNotNull(target.halo), scene.ctx.density, scene.ctx.spriteUri)
      if (wasAnimating && !halo.animating(target.key)) {
        slots[target.key]?.let { s -> s.iconKey = null; resolveIcon(s) }
      }
    } else {
      // Deselect / disable / hide: the halo is the source of truth for the icon it painted.
      halo.stop()?.let { key -> slots[key]?.let { s -> s.iconKey = null; resolveIcon(s) } }
    }
  }

  // Deferred eviction of stale markers after the handoff delay.
  private val flushStale = Runnable { removeStale() }

  // Re-prepares the last scene once logos have arrived.
  private val logoWave = Runnable { last?.let { reprepare(this, it.scene) } }

  // Re-evaluate the halo when the map view enters or leaves the window.
  private val windowWatch = object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = updateHalo()
    override fun onViewDetachedFromWindow(v: View) = updateHalo()
  }

  private fun dropMarkers() {
    halo.stop()
    main.removeCallbacks(flushStale)
    // clear() may throw once the map is gone; markers are forgotten anyway.
    try {
      collection?.clear()
    } catch (_: RuntimeException) {
    }
    for (slot in slots.values) {
      slot.marker = null
      slot.iconKey = null
    }
    stale.clear()
    pendingAdds.clear()
  }

  private fun onMarkerClick(marker: Marker) {
    val scene = last?.scene ?: return
    // The tag is the slot key set in show(). Markers of other collections never reach this
    // listener.
    val key = marker.tag as? String ?: return
    val want = slots[key]?.want ?: return
    // Cluster markers report the cluster.
    want.cluster?.let { cluster ->
      emit("onClusterPress", mapOf("viewTag" to viewTag, "key" to cluster.key, "lon" to cluster.lon, "lat" to cluster.lat, "count" to cluster.count))
      return
    }
    // Markers without a station emit nothing.
    val station = want.station ?: return
    // Prefer the visible pin under the touch; fall back to the tapped marker's station.
    val hitId = visibleHitAtTouch(scene) ?: station.id
    val entry = scene.pins.firstOrNull { it.id == hitId }
      ?: slots["st:$hitId"]?.want?.station ?: station
    emit(
      "onStationPress",
      mapOf(
        "viewTag" to viewTag,
        "id" to entry.id,
        "lon" to entry.lon,
        "lat" to entry.lat,
        "candidateIds" to PinHitTester.candidateIds(scene.pins, entry, scene.tapZoom),
        "stackIds" to entry.stackIds,
      ),
    )
  }

  // Which of the stacked visible pins did the most recent touch land on?
  private fun visibleHitAtTouch(scene: PinScene): Int? {
    val (x, y) = tap.recentTouch() ?: return null
    val map = attachedMap ?: return null
    val projection = map.projection ?: return null
    val density = scene.ctx.density
    // Coarse geographic prefilter around the touch, then the exact hit-test in dp.
    fun geo(px: Int, py: Int): Pair<Double, Double> {
      val p = projection.fromScreenLocation(Point(px, py))
      return p.longitude to p.latitude
    }

    // Only live station markers with a hit spec can be hit.
    val visible = slots.values.mapNotNull { slot ->
      slot.want.takeIf { slot.marker != null && it.station != null && it.hitSpec != null }
    }
    // The two probe points lie COARSE_PROBE_PT dp apart horizontally. At density 2.5 that is 250
    // px, giving the geographic scale for the prefilter.
    val candidates = PinHitTester.coarse(
      visible,
      { it.lon to it.lat },
      geo(x.toInt(), y.toInt()),
      geo((COARSE_PROBE_PT * density + x).toInt(), y.toInt()),
      COARSE_PROBE_PT,
    ).map { w ->
      val pt = projection.toScreenLocation(LatLng(w.lat, w.lon))
      HitCandidate(
        requireNotNull(w.station).id,
        w.alpha.toDouble(),
        requireNotNull(w.hitSpec),
        w.z,
        ScreenPoint(pt.x / density, pt.y / density),
      )
    }
    val touchDp = ScreenPoint(x / density, y / density)
    return PinHitTester.visibleHit(touchDp, candidates)
  }

  private companion object {
    const val HANDOFF_MS = 800L
    const val LOGO_BATCH_MS = 100L
    const val COARSE_PROBE_PT = 100.0
  }
}
