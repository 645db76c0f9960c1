/*
 * Resolves server logo URLs to local file URIs through the store on the network executor, then
 * records each result on the main handler and calls the caller's callback once for every URL that
 * resolved. The in-flight set stops duplicate concurrent fetches, and a per-URL attempt count caps
 * retries.
 */
package expo.modules.googlepinbitmaps

import android.os.Handler
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

/**
 * Server logos as opaque local file URIs, fetched at most [MAX_ATTEMPTS]
 * times per URL.
 */
internal class PinLogoBook(
  private val store: BitmapLogoStore,
  private val network: ExecutorService,
  private val main: Handler
) {
  private val local = ConcurrentHashMap<String, String>()
  private val attempts = HashMap<String, Int>()
  private val inFlight = HashSet<String>()
  private var closed = false

  fun localUri(url: String): String? = local[url]

  /** Starts a resolve for every uncached, uncapped logo URL not already in flight. */
  fun fetch(
    urls: Collection<String>,
    onResolved: () -> Unit
  ) {
    if (closed) return
    urls.forEach { url ->
      if (local.containsKey(url) || url in inFlight) return@forEach
      if ((attempts[url] ?: 0) >= MAX_ATTEMPTS) return@forEach
      inFlight.add(url)
      // The count rises before the fetch runs, so a throw or a null result still uses up an
      // attempt. After three failures, that URL is skipped for good.
      attempts[url] = (attempts[url] ?: 0) + 1
      network.execute {
        val resolved = try {
          store.resolveLogo(url)["localUri"] as String?
        } catch (_: Throwable) {
          null
        }
        main.post {
          // The URL leaves the in-flight set even on failure, so a later fetch call can retry it
          // until the cap is reached.
          inFlight.remove(url)
          resolved?.let {
            local[url] = it
            onResolved()
          }
        }
      }
    }
  }

  fun close() {
    // The resolved map is left as it is, so localUri still answers after close.
    closed = true
    attempts.clear()
    inFlight.clear()
  }

  private companion object {
    const val MAX_ATTEMPTS = 3
  }
}
