package expo.modules.googlepinbitmaps

import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Operator logos downloaded once into [disk], named by a hash of their uri.
 */
class BitmapLogoStore(private val disk: BitmapDiskCache) {
  /** The logo's `uri` and the file URI of its local copy as `localUri`; any failure throws. */
  fun resolveLogo(uri: String): Map<String, Any?> {
    val digest = MessageDigest.getInstance("SHA-256").digest(uri.toByteArray())
    val name = "logo-" + digest.joinToString("") { "%02x".format(it) } + ".img"
    val file = disk.find(name) ?: download(uri, name)
    return mapOf("uri" to uri, "localUri" to Uri.fromFile(file).toString())
  }

  private fun download(uri: String, name: String): File {
    // Only http and https give an HttpURLConnection; anything else fails the cast.
    val connection = URL(uri).openConnection() as HttpURLConnection
    connection.connectTimeout = 5_000
    connection.readTimeout = 5_000
    try {
      check(connection.responseCode in 200..299)
      val bytes = connection.inputStream.use { it.readBytes() }
      // Bytes that are not an image are never written.
      checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)).recycle()
      return disk.writeAtomically(name) { it.writeBytes(bytes) }
    } finally {
      connection.disconnect()
    }
  }
}
