package expo.modules.googlepinbitmaps

import java.util.HashMap

/**
 * The view-tag → layer bookkeeping, with the map SDK and its threads factored out.
 * A layer is created once per view and kept while its view is the same instance.
 */
internal class PinLayerRegistry<V : Any, L : PinLayerRegistry.Layer<V>>(
  private val create: (viewTag: Int, view: V) -> L
) {
  internal interface Layer<V : Any> {
    val viewTag: Int
    /** Whether this layer belongs to [view]. */
    fun isFor(view: V): Boolean
    /** Apply [prepared] to the map. */
    fun apply(prepared: PreparedScene, force: Boolean = false)
    fun attach(): Boolean
    fun detach()
  }

  private val layers = HashMap<Int, L>()
  private val waiting = HashMap<Int, PreparedScene>()

  /**
   * Attaches [view], reusing its cached layer when it is still the same instance,
   * and returns the layer's own attach result.
   */
  fun attach(viewTag: Int, view: V?): Boolean {
    if (view == null) return false
    // The cached layer is reused only for the same view instance. Otherwise the old one is
    // detached before a fresh one replaces it.
    val layer = layers[viewTag]?.takeIf { it.isFor(view) }
      ?: layers[viewTag]?.also { it.detach() }.let {
        create(viewTag, view).also { fresh -> layers[viewTag] = fresh }
      }
    // A scene that arrived before any layer attached lands here.
    waiting.remove(viewTag)?.let { layer.apply(it) }
    return layer.attach()
  }

  fun detach(viewTag: Int) {
    // Detaching also drops any parked scene, so a later attach starts without it.
    waiting.remove(viewTag)
    layers.remove(viewTag)?.detach()
  }

  /**
   * Submits a prepared scene. Held as a seq-checked latest value while no layer is
   * attached, so a fast sequence keeps only its newest.
   */
  fun submit(viewTag: Int, prepared: PreparedScene) {
    // With a layer present, every scene is applied at once with no seq check here.
    layers[viewTag]?.let {
      it.apply(prepared)
      return
    }
    val parked = waiting[viewTag]
    // A parked scene is replaced only by a newer seq; an equal or older one is dropped.
    if (parked != null &&
      !PinSceneParser.isNewer(prepared.scene.seq, parked.scene.seq)
    ) return
    waiting[viewTag] = prepared
  }

  /**
   * Re-applies [prepared] with force on [layer] if it is still the live layer for its tag.
   */
  fun resubmit(layer: L, prepared: PreparedScene) {
    // Identity check: a layer replaced or detached since then ignores the resubmit.
    if (layers[layer.viewTag] === layer) layer.apply(prepared, true)
  }

  fun clear() {
    waiting.clear()
    layers.values.forEach { it.detach() }
    layers.clear()
  }
}
