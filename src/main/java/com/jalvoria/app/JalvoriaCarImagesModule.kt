package com.jalvoria.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.util.LruCache
import com.facebook.react.animated.NativeAnimatedModule
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.common.LifecycleState
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.hypot
import org.maplibre.reactnative.components.mapview.MLRNMapViewManager

/**
 * Operatör logolarından harita için daire biçimli rozet görselleri üreten native modül.
 * Tamamı java.net / BitmapFactory / MessageDigest ile çalışır.
 */
class JalvoriaCarImagesModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  companion object {
    /** Rozet dairesinin çapı. */
    private const val DIAMETER = 36f

    /** Tuvalin kenar uzunluğu; dairenin çevresinde saydam boşluk kalır. */
    private const val CANVAS = 40f

    /** Çizim ölçeği (3x). */
    private const val SCALE = 3f

    /** Durum noktasının çapı; sağ-alt köşeye oturur. */
    private const val DOT = 12f

    /** Operatör logosu için HTTP bağlantı/okuma zaman aşımı [ms]. */
    private const val LOGO_TIMEOUT_MS = 4_000
  }

  /**
   * Up to four badges are rendered at once; further calls wait in the queue.
   */
  private val pool: ExecutorService = Executors.newFixedThreadPool(4)

  /**
   * LruCache counts entries here, not bytes: at most 100 decoded logos, whatever their size.
   */
  private val logos = LruCache<String, Bitmap>(100)

  override fun getName(): String = "JalvoriaCarImages"

  override fun invalidate() {
    super.invalidate()
    pool.shutdown()
  }

  /** Bir sonraki oluşturulacak harita görünümünün pixelRatio değerini ayarlar. */
  @ReactMethod
  fun setNextMapPixelRatio(ratio: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        MLRNMapViewManager.setNextPixelRatio(ratio.toFloat())
        promise.resolve(null)
      } catch (t: Throwable) {
        promise.reject("pixelRatio", "Harita pixelRatio ayarlanamadı", t)
      }
    }
  }

  private fun nativeAnimated(): NativeAnimatedModule? =
    try {
      context.getNativeModule(NativeAnimatedModule::class.java)
    } catch (_: Throwable) {
      null
    }

  /**
   * Araç animasyonları açıkken, uygulama duraklatılsa ya da yok edilse bile
   * NativeAnimated modülünü yeniden devam ettirir.
   */
  private fun keepNativeAnimatedRunning() {
    // Posted rather than run directly, so it runs after the current pause or destroy dispatch,
    // including NativeAnimated's own handler, has finished.
    UiThreadUtil.getUiThreadHandler().post {
      // Checked again when the post runs, because the flag may have been cleared in between.
      if (carAnimationsAlive) nativeAnimated()?.onHostResume()
    }
  }

  /**
   * Read and written only on the UI thread.
   */
  private var carAnimationsAlive = false

  private val carAnimationsLifecycle = object : LifecycleEventListener {
    override fun onHostResume() {}

    override fun onHostPause() = keepNativeAnimatedRunning()

    override fun onHostDestroy() = keepNativeAnimatedRunning()
  }

  /**
   * Araç animasyonlarını açıp kapatır; yaşam döngüsü dinleyicisi yalnızca durum
   * değiştiğinde eklenir ya da çıkarılır.
   */
  @ReactMethod
  fun setCarAnimationsAlive(alive: Boolean) {
    UiThreadUtil.runOnUiThread {
      // Repeated calls with the same value do nothing, so the listener is never added twice.
      if (alive == carAnimationsAlive) return@runOnUiThread
      carAnimationsAlive = alive
      if (alive) {
        context.addLifecycleEventListener(carAnimationsLifecycle)
        nativeAnimated()?.onHostResume()
      } else {
        context.removeLifecycleEventListener(carAnimationsLifecycle)
        // While the host is resumed, NativeAnimated keeps running normally and is not paused.
        if (context.lifecycleState != LifecycleState.RESUMED) {
          nativeAnimated()?.onHostPause()
        }
      }
    }
  }

  // OutOfMemoryError da Throwable; bitmap üretirken çökmesin.
  /** Dönüş: düz `file:` URI. */
  @ReactMethod
  fun operatorBadge(logoUrl: String, initial: String, dot: String, promise: Promise) {
    pool.execute {
      try {
        val dir = File(context.cacheDir, "jalvoria-car-badges").apply { mkdirs() }
        // `v1`: önbellek anahtarının sürüm öneki.
        val key = sha1("v1|$logoUrl|$initial|$dot")
        var out = File(dir, "$key.png")
        if (out.exists()) {
          promise.resolve(Uri.fromFile(out).toString())
          return@execute
        }
        val (logo, permanent) = loadLogo(logoUrl)
        val drawn = render(logo, initial, parseColor(dot))
        // Logo indirilemediyse sonuç kalıcı önbelleğe yazılmaz, anahtarın geçici adıyla üretilir.
        out = if (permanent) out else File(dir, "gecici-$key.png")
        // Written under a unique name and renamed once complete, so no call sees or keeps a partial file.
        val part = File(dir, "${out.name}.${UUID.randomUUID()}.part")
        try {
          FileOutputStream(part).use { check(drawn.compress(Bitmap.CompressFormat.PNG, 100, it)) }
          check(part.renameTo(out))
        } finally {
          part.delete()
        }
        promise.resolve(Uri.fromFile(out).toString())
      } catch (t: Throwable) {
        promise.reject("badge", "Operatör rozeti çizilemedi", t)
      }
    }
  }

  /** İkinci değer: sonuç kalıcı önbelleğe alınabilir mi (ağ/okuma hatasında false). */
  private fun loadLogo(url: String): Pair<Bitmap?, Boolean> {
    // Non-https URLs give no logo but count as permanent, so the initial-letter badge is cached.
    if (!url.startsWith("https://", ignoreCase = true)) return null to true
    logos.get(url)?.let { return it to true }
    return try {
      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = LOGO_TIMEOUT_MS
        readTimeout = LOGO_TIMEOUT_MS
        useCaches = true
      }
      val bytes = conn.inputStream.use { it.readBytes() }
      // Bytes that do not decode give a null logo, still marked permanent.
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        ?.also { logos.put(url, it) } to true
    } catch (_: Exception) {
      // A network or read failure is marked not permanent.
      null to false
    }
  }

  private fun render(logo: Bitmap?, initial: String, dotColor: Int?): Bitmap {
    // Beyaz daire zemin, üzerine ortalanmış logo ya da baş harf, ince kenar çizgisi
    // ve isteğe bağlı durum noktası.
    val bmp = Bitmap.createBitmap(
      (CANVAS * SCALE).toInt(),
      (CANVAS * SCALE).toInt(),
      Bitmap.Config.ARGB_8888,
    )
    // 120x120 px bitmap. After scale(3), drawing uses 40x40 units and the circle spans 2..38.
    val canvas = Canvas(bmp)
    canvas.scale(SCALE, SCALE)
    val center = CANVAS / 2f
    val radius = DIAMETER / 2f
    val bounds = RectF(
      center - radius,
      center - radius,
      center + radius,
      center + radius,
    )

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      style = Paint.Style.FILL
    }
    canvas.drawOval(bounds, fill)

    if (logo != null && logo.width > 0 && logo.height > 0) {
      // Kareye yakın logolar daireyi doldurur; diğerlerinin köşegeni çapın %92'sine sığar.
      val ratio = logo.width.toFloat() / logo.height.toFloat()
      // A 200x180 logo (ratio 1.11) gets 36/180 = 0.2, giving 40x36; the circle clip trims the
      // overflow. A 300x100 logo gets 33.12/316.2 ≈ 0.105, giving about 31x10.
      val scale = if (ratio in 0.8f..1.25f) {
        DIAMETER / minOf(logo.width, logo.height).toFloat()
      } else {
        DIAMETER * 0.92f / hypot(logo.width.toDouble(), logo.height.toDouble()).toFloat()
      }
      val width = logo.width * scale
      val height = logo.height * scale
      val target = RectF(
        center - width / 2f,
        center - height / 2f,
        center + width / 2f,
        center + height / 2f,
      )
      canvas.save()
      // Daire kırpması: uzun logolar için de taşmasın.
      canvas.clipPath(Path().apply { addOval(bounds, Path.Direction.CW) })
      canvas.drawBitmap(
        logo,
        null,
        target,
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
      )
      canvas.restore()
    } else if (initial.isNotEmpty()) {
      val letter = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x47, 0x54, 0x69)
        textSize = 16f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        textAlign = Paint.Align.CENTER
      }
      // Moves the baseline by half of ascent+descent so the glyph is centred vertically.
      canvas.drawText(initial, center, center - (letter.descent() + letter.ascent()) / 2f, letter)
    }

    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      style = Paint.Style.STROKE
      strokeWidth = 1f
      // Alpha 31 of 255 gives about 12% black.
      color = Color.argb(31, 0, 0, 0)
    }
    canvas.drawOval(bounds, ring)

    dotColor?.let { color ->
      val s = CANVAS - DOT - 1f
      val dot = RectF(s, s, s + DOT, s + DOT)
      canvas.drawOval(
        dot,
        Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.FILL },
      )
      canvas.drawOval(
        dot,
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
          this.color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f
        },
      )
    }
    return bmp
  }

  private fun parseColor(hex: String): Int? {
    val h = hex.removePrefix("#")
    // Only six-digit hex is accepted. Other lengths give null, and no dot is drawn.
    if (h.length != 6) return null
    val v = h.toLongOrNull(16) ?: return null
    return Color.rgb(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
  }

  /**
   * 40 lowercase hex characters, safe to use as a file name.
   */
  private fun sha1(text: String): String =
    MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
