/*
 * Exposes a map pin layer to JavaScript: attach and detach bind a PinLayer to a MapView found by
 * view tag, and setScene parses a scene string, prepares pin specs off the main thread, then
 * submits them on the main looper. Icon and logo caches share one disk cache and are built lazily.
 * Layers request fresh preparation through reprepare and report taps through emit.
 */
package expo.modules.googlepinbitmaps

import android.os.Handler
import android.os.Looper
import android.view.View
import com.rnmaps.maps.MapView
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class GooglePinLayerModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  private val workers = pool("SamplePinLayer", 2)
  private val network = pool("SamplePinLayerNet", 2)
  private val prep = pool("SamplePinScene", 1)
  private val closed = AtomicBoolean(false)
  /**
   * Each layer gets the shared caches and callbacks into this module, so creating the first layer
   * also creates the resources.
   */
  private val pinLayers = PinLayerRegistry<MapView, PinLayer> { viewTag, view ->
    val resources = resources()
    PinLayer(viewTag, view, resources.first, resources.second, ::reprepare, ::emit, main)
  }
  private var resources: Pair<PinIconCache, PinLogoBook>? = null

  /**
   * Synchronized because setScene runs off the main thread while layer creation runs on it, and
   * either may be the first caller.
   */
  @Synchronized
  private fun resources(): Pair<PinIconCache, PinLogoBook> = resources ?: run {
    val context = requireNotNull(appContext.reactContext)
    val disk = BitmapDiskCache(File(context.cacheDir, "google-pin-bitmaps-v2"))
    val composer = BitmapComposer()
    PinIconCache(context, disk, composer, workers, network, main) to PinLogoBook(BitmapLogoStore(disk), network, main)
  }.also { resources = it }

  override fun definition() = ModuleDefinition {
    Name("GooglePinLayer")
    Events("onStationPress", "onClusterPress")

    AsyncFunction("attach") { mapTag: Int ->
      val view = try {
        // A missing tag or a view of another type becomes null, which the registry receives as is.
        appContext.findView<View>(mapTag) as? MapView
      } catch (_: RuntimeException) {
        null
      }
      pinLayers.attach(mapTag, view)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("detach") { mapTag: Int -> pinLayers.detach(mapTag) }.runOnQueue(Queues.MAIN)

    // Without runOnQueue, parsing and preparation stay off the main thread; only the submit is
    // posted to it.
    AsyncFunction("setScene") { mapTag: Int, rawScene: String ->
      if (!closed.get()) {
        val scene = PinSceneParser.parse(rawScene)
        val logos = resources().second
        val prepared = PinSpecBuilder.prepare(scene) { url -> logos.localUri(url) }
        main.post { pinLayers.submit(mapTag, prepared) }
      }
    }

    OnDestroy {
      closed.set(true)
      // Posting to main lets submits already queued there run before the registry is cleared and
      // the pools shut down.
      main.post {
        pinLayers.clear()
        resources?.first?.close()
        resources?.second?.close()
        workers.shutdown()
        network.shutdown()
        prep.shutdown()
      }
    }
  }

  private fun reprepare(layer: PinLayer, scene: PinScene) {
    val logos = resources().second
    // Once prep is shut down, execute throws RejectedExecutionException and the request is
    // dropped.
    try {
      prep.execute {
        val prepared = PinSpecBuilder.prepare(scene, logos::localUri)
        main.post { pinLayers.resubmit(layer, prepared) }
      }
    } catch (_: RejectedExecutionException) {
    }
  }

  private fun emit(event: String, map: Map<String, Any?>) = sendEvent(event, map)

  private companion object {
    // Minimum priority keeps bitmap work behind UI threads.
    fun pool(name: String, size: Int): ExecutorService = Executors.newFixedThreadPool(size) { task ->
      Thread(task, name).apply { priority = Thread.MIN_PRIORITY }
    }
  }
}
