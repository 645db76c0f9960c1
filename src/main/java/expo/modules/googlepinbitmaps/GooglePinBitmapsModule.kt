/*
 * An Expo native module renders map pin bitmaps from a JSON spec and a sprite, stores them as PNG
 * files in a disk cache keyed by a SHA-256 hash of the pin name, and resolves logo URIs through a
 * logo store. Concurrent "render" calls for one key share a single render: the first schedules
 * renderNow on the worker pool and every promise queued under that key gets its result. The disk
 * cache and logo store are built lazily together under the module lock. OnDestroy sets the closed
 * flag under the pending lock, so later calls are rejected instead of reaching shut-down pools.
 */
package expo.modules.googlepinbitmaps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil
import org.json.JSONObject

class GooglePinBitmapsModule : Module() {
  private val workers = pool("AcmePinBitmap")
  /**
   * A separate network pool lets a worker block on a sprite download without using up a worker
   * thread.
   */
  private val network = pool("AcmePinNetwork")
  private val closed = AtomicBoolean(false)
  /**
   * Maps each render key to the promises waiting on its render.
   */
  private val pending = ConcurrentHashMap<String, MutableList<Promise>>()
  private val composer = BitmapComposer()
  private var disk: BitmapDiskCache? = null
  private var logos: BitmapLogoStore? = null

  @Synchronized
  private fun cache(): BitmapDiskCache {
    // The logo store is created alongside the cache, so logoStore can rely on it being set after
    // cache() returns.
    disk?.let { return it }
    val directory = File(requireNotNull(appContext.reactContext).cacheDir, "google-pin-bitmaps-v2")
    val diskCache = BitmapDiskCache(directory)
    disk = diskCache
    logos = BitmapLogoStore(diskCache)
    return diskCache
  }

  @Synchronized
  private fun logoStore(): BitmapLogoStore {
    cache()
    return requireNotNull(logos)
  }

  override fun definition() = ModuleDefinition {
    Name("GooglePinBitmaps")

    AsyncFunction("render") { specJson: String, name: String, spriteUri: String, density: Double, promise: Promise ->
      val key = hash(name)
      synchronized(pending) {
        // The closed check runs under the lock OnDestroy holds, so no task is submitted after the
        // pools shut down.
        if (closed.get()) return@AsyncFunction promise.reject(
          "NATIVE_UNAVAILABLE",
          "Bitmap module destroyed",
          null,
        )
        // Concurrent requests for the same key wait on a single render.
        pending[key]?.let { it.add(promise); return@AsyncFunction }
        pending[key] = mutableListOf(promise)
        workers.execute {
          val result = runCatching { renderNow(key, specJson, spriteUri, density) }
          // Removing the list under the lock means a request arriving after this point starts a
          // new render instead of joining callers that have already been answered.
          val callers = synchronized(pending) { pending.remove(key) }.orEmpty()
          val value = result.getOrNull()
          for (caller in callers) {
            if (value != null) caller.resolve(value) else caller.reject(errorCode(result.exceptionOrNull()), "Pin composition failed", result.exceptionOrNull())
          }
        }
      }
    }

    AsyncFunction("resolveLogo") { uri: String, promise: Promise ->
      synchronized(pending) {
        if (closed.get()) return@AsyncFunction promise.reject("NATIVE_UNAVAILABLE", "Bitmap module destroyed", null)
        network.execute {
          try {
            promise.resolve(logoStore().resolveLogo(uri))
          } catch (e: Throwable) {
            promise.reject("LOGO_UNAVAILABLE", "Logo download failed", e)
          }
        }
      }
    }

    OnDestroy {
      synchronized(pending) {
        closed.set(true)
        workers.shutdown()
        network.shutdown()
      }
      composer.clear()
    }
  }

  internal fun renderNow(key: String, specJson: String, spriteUri: String, density: Double): Map<String, Any> {
    // A density that is not finite or lies outside 0.5..8.0 throws IllegalArgumentException, which
    // errorCode reports as PIN_BITMAP.
    require(density.isFinite() && density in 0.5..8.0)
    val cache = cache()
    val spec = JSONObject(specJson)
    val output = cache.find("$key.png") ?: run {
      val context = requireNotNull(appContext.reactContext)
      val bitmap = composer.compose(spec, composer.cachedSprite(spriteUri) { loadSprite(context, spriteUri) }, density)
      // The bitmap is recycled even if compression or the atomic write fails.
      try {
        cache.writeAtomically("$key.png") { target ->
          target.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
        }
      } finally { bitmap.recycle() }
    }
    // Sizes round up, e.g. width 41 at density 2.625 gives 107.625, which becomes 108 px.
    val width = ceil(spec.getDouble("width") * density).toInt()
    val height = ceil(spec.getDouble("height") * density).toInt()
    val anchor = spec.getJSONObject("anchor")
    // The anchor is rescaled to the rounded size: x 0.5 with width 41 at density 2.625 gives
    // 53.8125 / 108, about 0.498.
    return mapOf(
      "uri" to Uri.fromFile(output).toString(),
      "key" to key,
      "widthPx" to width,
      "heightPx" to height,
      "anchor" to mapOf(
        "x" to anchor.getDouble("x") * spec.getDouble("width") * density / width,
        "y" to anchor.getDouble("y") * spec.getDouble("height") * density / height,
      ),
    )
  }

  /**
   * A null decode from any branch becomes an IllegalStateException with message
   * SPRITE_UNAVAILABLE. A URI with no recognised scheme is looked up as a drawable resource name.
   */
  private fun loadSprite(context: Context, uri: String) = when {
    uri.startsWith("file:") -> BitmapFactory.decodeFile(Uri.parse(uri).path)
    uri.startsWith("asset:") -> context.assets.open(uri.removePrefix("asset://")).use(BitmapFactory::decodeStream)
    // The calling worker waits at most 12 seconds, and a timeout surfaces as PIN_BITMAP.
    uri.startsWith("http://") || uri.startsWith("https://") -> network.submit(Callable { downloadSprite(uri) }).get(SPRITE_TIMEOUT_S, TimeUnit.SECONDS)
    else -> BitmapFactory.decodeResource(context.resources, context.resources.getIdentifier(uri, "drawable", context.packageName))
  } ?: error("SPRITE_UNAVAILABLE")

  private fun downloadSprite(uri: String): Bitmap? {
    val connection = URL(uri).openConnection() as HttpURLConnection
    connection.connectTimeout = 5_000
    connection.readTimeout = 5_000
    try {
      // A non-2xx status yields null, which loadSprite turns into SPRITE_UNAVAILABLE.
      if (connection.responseCode !in 200..299) return null
      return connection.inputStream.use(BitmapFactory::decodeStream)
    } finally {
      connection.disconnect()
    }
  }

  /**
   * The error code is chosen by exact match on the exception message.
   */
  private fun errorCode(failure: Throwable?) = when (failure?.message) {
    "SPRITE_UNAVAILABLE" -> "SPRITE_UNAVAILABLE"
    "LOGO_UNAVAILABLE" -> "LOGO_UNAVAILABLE"
    else -> "PIN_BITMAP"
  }

  /**
   * Produces 64 lowercase hex characters.
   */
  private fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  private companion object {
    const val SPRITE_TIMEOUT_S = 12L

    fun pool(name: String) = Executors.newFixedThreadPool(2) { runnable ->
      Thread(runnable, name).apply { priority = Thread.MIN_PRIORITY }
    }
  }
}
