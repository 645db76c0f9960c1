/*
 * Calls the GooglePinBitmaps Expo module in a started app to render pin specs and resolve logos.
 * Render results carry a file URI, pixel size and anchor. The bitmap is decoded from that file and
 * checked at density 2. A loopback server counts its requests, which shows a logo is downloaded
 * once and then read from disk. Missing sprites and logos, and refused downloads, reject with
 * their error codes.
 */
package expo.modules.googlepinbitmaps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.jalvoria.app.JsSide
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GooglePinBitmapsTest {
  /**
   * The activity starts lazily, on the first test call that needs it.
   */
  private val activity by lazy { JsSide.start().get() }
  /**
   * Counts every request across a serve block, so a second download would show as 2.
   */
  private val hits = AtomicInteger()

  /**
   * Density 2.0 doubles every spec unit in the output bitmap.
   */
  private fun render(spec: JSONObject, name: String, sprite: String = "src_assets_pinsolid") =
    JsSide.callExpo(activity, "GooglePinBitmaps", "render", spec.toString(), name, sprite, 2.0)

  // A 50 kW DC tip pin without an operator name, so a zap shows on its head; a logo, when given,
  // points at a local file that is not there.
  private fun station(logo: String? = null) = PinSpecBuilder.station(
    PinPoint(1, 50.0, true, null, logo, null, false, false), emptyList(), "", false, false, true, "en",
  ) { LogoRef(it, "file:///missing/logo.png") }

  private fun file(result: Map<*, *>) = File(Uri.parse(result["uri"] as String).path!!)

  /** Runs [block] with the base URL of a loopback server that serves /logo.png and 404s the rest. */
  private fun serve(block: (String) -> Unit) {
    // The served body is a 4×4 PNG, small but a valid image.
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
      hits.incrementAndGet()
      val body = png.takeIf { exchange.requestURI.path == "/logo.png" }
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
      body?.let(exchange.responseBody::write)
      exchange.close()
    }
    server.start()
    // The server stops even when the block throws.
    try { block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
  }

  private fun resolveLogo(uri: String) = JsSide.callExpo(activity, "GooglePinBitmaps", "resolveLogo", uri)

  @Test
  fun rendersStationPinWithTintedSprite() {
    val result = render(station(), "station").value as Map<*, *>
    // At density 2, 96×106 px is a 48×53 spec, anchored at the bottom centre.
    assertEquals(listOf(96, 106, mapOf("x" to 0.5, "y" to 1.0)), listOf(result["widthPx"], result["heightPx"], result["anchor"]))
    val bitmap = BitmapFactory.decodeFile(file(result).path)
    val orange = Color.parseColor("#f97316")
    // The head centre (24, 24) shows the zap; (24, 46) lies below the head, on the sprite alone.
    assertEquals(listOf(96, 106, orange, orange), listOf(bitmap.width, bitmap.height, bitmap.getPixel(48, 48), bitmap.getPixel(48, 92)))
  }

  @Test
  fun secondRenderOfNameComesFromDisk() {
    val first = render(station(), "cached").value as Map<*, *>
    // An old timestamp is set here; if a second render rewrote the file, the timestamp would
    // change.
    file(first).setLastModified(1_000)
    val second = render(station(), "cached").value as Map<*, *>
    assertEquals(first["uri"], second["uri"])
    // The unchanged timestamp shows the second render reused the file already on disk.
    assertEquals(1_000L, file(second).lastModified())
  }

  @Test
  fun missingSpriteAndLogoRejectWithTheirCodes() {
    // An unknown sprite name rejects with SPRITE_UNAVAILABLE.
    assertEquals("SPRITE_UNAVAILABLE", render(station(), "no-sprite", "no_such_sprite").code)
    // The logo points at a local file that does not exist, so the logo layer cannot load it.
    assertEquals("LOGO_UNAVAILABLE", render(station("https://logos.test/a.png"), "no-logo").code)
  }

  @Test
  fun resolveLogoDownloadsOnce() = serve { base ->
    val first = resolveLogo("$base/logo.png").value as Map<*, *>
    // The local copy is a real file once the first call has settled.
    assertTrue(File(Uri.parse(first["localUri"] as String).path!!).isFile)
    assertEquals(first, resolveLogo("$base/logo.png").value)
    // The second call is served from the stored file, so the server saw only one request.
    assertEquals(1, hits.get())
  }

  @Test
  fun resolveLogoRejectsRefusedDownload() = serve { base ->
    assertEquals("LOGO_UNAVAILABLE", resolveLogo("$base/gone.png").code)
  }
}
