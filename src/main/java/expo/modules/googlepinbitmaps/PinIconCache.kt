package expo.modules.googlepinbitmaps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.util.LruCache
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Turns an [IconSpec] into a `PinIcon`, going memory → disk → compose, off the
 * main thread, with in-flight coalescing so a burst of requests for the same key
 * composes once. Persisted icons are kept in [memory], the others in [frames].
 */
internal class PinIconCache(
  private val context: Context,
  private val disk: BitmapDiskCache,
  private val composer: BitmapComposer,
  private val workers: ExecutorService,
  private val network: ExecutorService,
  private val main: Handler
) {
  /**
   * sizeOf returns bitmap byte counts, so this limit is 12 MiB of pixel memory, not 12 MiB worth
   * of entries.
   */
  private val memory = object : LruCache<String, Entry>(12 * 1024 * 1024) { // the RAM budget for persisted icons
    override fun sizeOf(key: String, value: Entry) = value.bytes

    // This also runs on replace and remove, but only evictions are logged. The counter only
    // advances while debug logging is enabled.
    override fun entryRemoved(evicted: Boolean, key: String, oldValue: Entry, newValue: Entry?) {
      if (evicted && Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "evict #${++evictions} ${oldValue.bytes} B, ${size()}/${maxSize()} B")
      }
    }
  }

  // Icons that are not persisted to disk.
  private val frames = object : LruCache<String, Entry>(8 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Entry) = value.bytes
  }
  private var evictions = 0
  private var closed = false

  // Pending `request` callers keyed by icon key, so one compose answers them all.
  private val waiting = HashMap<String, MutableList<(PinIcon?) -> Unit>>()

  /** Returns a loaded icon if it's already in memory, else null. */
  fun get(key: String): PinIcon? = (memory[key] ?: frames[key])?.icon

  /**
   * Resolves [icon] asynchronously and delivers it (or null) on the main thread.
   */
  fun request(
    icon: IconSpec,
    density: Double,
    spriteUri: String,
    persist: Boolean,
    done: (PinIcon?) -> Unit
  ) {
    // After close, requests are dropped and done is never called.
    if (closed) return
    get(icon.key)?.let { done(it); return }
    // A compose for this key is already running. This caller joins it, and its own density,
    // spriteUri and persist are ignored.
    waiting[icon.key]?.let { it.add(done); return }
    waiting[icon.key] = mutableListOf(done)

    workers.execute {
      val entry = try {
        // Any failure, including a sprite fetch timeout, reaches every waiting caller as null.
        load(icon, density, spriteUri, persist)
      } catch (_: Throwable) {
        null
      }
      // close cleared waiting, so callers queued before close are never answered.
      main.post {
        if (entry != null && !closed) (if (persist) memory else frames).put(icon.key, entry)
        waiting.remove(icon.key)?.forEach { it(entry?.icon) }
      }
    }
  }

  fun close() {
    closed = true
    memory.evictAll()
    frames.evictAll()
    waiting.clear()
    composer.clear()
  }

  private fun load(icon: IconSpec, density: Double, spriteUri: String, persist: Boolean): Entry {
    val spec = icon.spec
    val diskName = "${icon.key}.png"
    val diskHit = disk.find(diskName)
    // A disk file that fails to decode falls through to a fresh compose.
    val scaled = diskHit?.let { BitmapFactory.decodeFile(it.path) }
    val bitmap = if (diskHit != null && scaled != null) {
      scaled
    } else {
      val sprite = composer.cachedSprite(spriteUri) { loadSprite(spriteUri) }
      composer.compose(spec, sprite, density).also { rendered ->
        if (persist) disk.writeAtomically(diskName) { tmp ->
          FileOutputStream(tmp).use { stream ->
            check(rendered.compress(Bitmap.CompressFormat.PNG, 100, stream))
          }
        }
      }
    }
    // Sizes are rounded up, e.g. width 11 at density 1.5 gives 16.5 px, stored as 17.
    val widthPx = ceil(spec.getDouble("width") * density)
    val heightPx = ceil(spec.getDouble("height") * density)
    // The anchor is taken as a fraction of the pixel-rounded bitmap size.
    val anchor = spec.getJSONObject("anchor")
    // The anchor is rescaled to the rounded size, e.g. x 0.5 → 0.5 × 16.5 / 17 ≈ 0.485, so the
    // anchor stays on the same spot.
    val pinIcon = PinIcon(
      BitmapDescriptorFactory.fromBitmap(bitmap),
      (anchor.getDouble("x") * spec.getDouble("width") * density / widthPx).toFloat(),
      (anchor.getDouble("y") * spec.getDouble("height") * density / heightPx).toFloat()
    )
    // The size charged to the cache is the bitmap's pixel memory.
    return Entry(pinIcon, bitmap.byteCount)
  }

  private fun loadSprite(uri: String): Bitmap {
    val bitmap = when {
      uri.startsWith("file:") -> BitmapFactory.decodeFile(Uri.parse(uri).path)
      uri.startsWith("asset:") -> context.assets.open(uri.removePrefix("asset://"))
        .use(BitmapFactory::decodeStream)
      uri.startsWith("http://") || uri.startsWith("https://") ->
        // Hand the fetch to the `network` executor and wait at most 12 s for it.
        network.submit(Callable { downloadSprite(uri) }).get(12, TimeUnit.SECONDS)
      else -> BitmapFactory.decodeResource(
        context.resources,
        context.resources.getIdentifier(uri, "drawable", context.packageName)
      )
    }
    // A null decode from any source becomes an error, which request reports as null.
    return bitmap ?: error("SPRITE_UNAVAILABLE")
  }

  private fun downloadSprite(uri: String): Bitmap? {
    // Tight timeouts: this runs on [network], and a hung connection would hold it up.
    val connection = URL(uri).openConnection() as HttpURLConnection
    connection.connectTimeout = 5_000
    connection.readTimeout = 5_000
    try {
      // A non-2xx response yields null and so ends as SPRITE_UNAVAILABLE.
      if (connection.responseCode !in 200..299) return null
      return connection.inputStream.use(BitmapFactory::decodeStream)
    } finally {
      connection.disconnect()
    }
  }

  private class Entry(val icon: PinIcon, val bytes: Int)

  private companion object {
    const val TAG = "JalvoriaPinIcons"
  }
}
