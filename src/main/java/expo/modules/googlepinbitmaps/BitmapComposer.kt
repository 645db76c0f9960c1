package expo.modules.googlepinbitmaps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Draws a pin spec's `layers` in order onto an ARGB bitmap, in spec units scaled by density.
 */
class BitmapComposer {
  private val sprites = ConcurrentHashMap<String, Bitmap>()

  /** One loaded sprite per uri, shared by all threads. */
  fun cachedSprite(uri: String, load: () -> Bitmap): Bitmap = sprites.getOrPut(uri, load)

  fun clear() = sprites.clear()

  fun compose(spec: JSONObject, sprite: Bitmap, density: Double): Bitmap {
    val width = ceil(spec.getDouble("width") * density).toInt()
    val height = ceil(spec.getDouble("height") * density).toInt()
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.scale(density.toFloat(), density.toFloat())
    draw(canvas, spec.getJSONArray("layers"), sprite)
    return bitmap
  }

  private fun draw(canvas: Canvas, layers: JSONArray, sprite: Bitmap) {
    for (i in 0 until layers.length()) {
      val l = layers.getJSONObject(i)
      val x = l.optDouble("x").toFloat()
      val y = l.optDouble("y").toFloat()
      val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
      if (l.has("color")) paint.color = Color.parseColor(l.getString("color"))
      // Set after the colour, whose own alpha is opaque.
      paint.alpha = alpha(l.optDouble("alpha", 1.0))
      when (l.getString("kind")) {
        "circle" -> {
          if (l.has("stroke")) {
            // A ring centred on r, as PinHitTester tests it.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = l.getDouble("stroke").toFloat()
          }
          l.optJSONObject("shadow")?.let {
            paint.setShadowLayer(it.getDouble("blur").toFloat(), 0f, it.getDouble("dy").toFloat(), Color.argb(alpha(it.getDouble("alpha")), 0, 0, 0))
          }
          canvas.drawCircle(x, y, l.getDouble("r").toFloat(), paint)
        }
        "text" -> {
          paint.textSize = l.getDouble("size").toFloat()
          paint.textAlign = Paint.Align.CENTER
          paint.typeface = if (l.optInt("weight", 400) >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
          // The baseline moves by half of ascent + descent so the glyphs centre on y.
          canvas.drawText(l.getString("text"), x, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
        "sprite" -> {
          // SRC_IN keeps the sprite's shape and takes the colour from the tint.
          paint.colorFilter = PorterDuffColorFilter(Color.parseColor(l.getString("color")), PorterDuff.Mode.SRC_IN)
          canvas.drawBitmap(sprite, null, RectF(x, y, x + l.getDouble("width").toFloat(), y + l.getDouble("height").toFloat()), paint)
        }
        "zap" -> {
          // A bolt on a 20-unit grid centred on (0, 0), scaled to size.
          val k = l.getDouble("size").toFloat() / 20
          val path = Path()
          for (p in ZAP.indices step 2) {
            if (p == 0) path.moveTo(x + ZAP[p] * k, y + ZAP[p + 1] * k) else path.lineTo(x + ZAP[p] * k, y + ZAP[p + 1] * k)
          }
          path.close()
          canvas.drawPath(path, paint)
        }
        "logo" -> {
          val logo = Uri.parse(l.getJSONObject("logo").optString("localUri")).path?.let(BitmapFactory::decodeFile) ?: error("LOGO_UNAVAILABLE")
          val size = l.getDouble("size").toFloat()
          // contain fits the whole logo in the square; cover fills the square.
          val k = if (l.optString("fit") == "cover") max(size / logo.width, size / logo.height) else min(size / logo.width, size / logo.height)
          val w = logo.width * k / 2
          val h = logo.height * k / 2
          canvas.save()
          canvas.clipPath(Path().apply { addCircle(x, y, l.getDouble("clipR").toFloat(), Path.Direction.CW) })
          canvas.drawBitmap(logo, null, RectF(x - w, y - h, x + w, y + h), paint)
          canvas.restore()
          logo.recycle()
        }
        "group" -> {
          canvas.saveLayerAlpha(null, alpha(l.getDouble("alpha")))
          draw(canvas, l.getJSONArray("layers"), sprite)
          canvas.restore()
        }
      }
    }
  }

  private fun alpha(value: Double) = (value.coerceIn(0.0, 1.0) * 255).roundToInt()

  private companion object {
    val ZAP = floatArrayOf(1f, -10f, -9f, 2f, 0f, 2f, -1f, 10f, 9f, -2f, 0f, -2f)
  }
}
