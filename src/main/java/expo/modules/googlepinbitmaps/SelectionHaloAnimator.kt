package expo.modules.googlepinbitmaps

import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.Marker
import kotlin.math.PI
import kotlin.math.sin

/**
 * Plays the selection halo on one marker: a wave growing from 0 to 1 with one breathing pulse,
 * frame by frame. The last frame (wave 1, breath 0) is the selected pin's own icon, so the marker
 * keeps showing it once the frames end. The halo stays owned by its key until [stop].
 */
internal class SelectionHaloAnimator(private val icons: PinIconCache) {
  private val main = Handler(Looper.getMainLooper())
  private var owner: String? = null
  private var running = false
  private var run = 0
  private var frame = 0
  private var marker: Marker? = null
  private var halo: HaloSource? = null
  private var density = 1.0
  private var spriteUri = ""
  private val tick = Runnable { step() }

  fun animating(key: String) = running && owner == key

  fun owns(key: String) = owner == key

  /**
   * Starts the halo of [key] on [marker]. For the key already owned only the marker and halo are
   * updated, so a running halo keeps going and an ended one is not replayed.
   */
  fun show(key: String, marker: Marker, halo: HaloSource, density: Double, spriteUri: String) {
    if (owner != key) {
      stop()
      owner = key
      running = true
      frame = 0
      main.post(tick)
    }
    this.marker = marker
    this.halo = halo
    this.density = density
    this.spriteUri = spriteUri
  }

  /** Ends the halo and returns the key it belonged to, if any. */
  fun stop(): String? {
    main.removeCallbacks(tick)
    run++
    running = false
    return owner.also { owner = null }
  }

  // Requests the current frame's icon; once it is shown the next frame is due STEP_MS later.
  private fun step() {
    val h = halo ?: return
    val i = frame
    val wave = i.toDouble() / FRAMES
    // Breath is rounded so frames repeat keys and the last one is exactly 0.
    val breath = Math.round(sin(PI * wave) * 100) / 100.0
    val spec = PinSpecBuilder.withHalo(h.spec, h.color, wave, breath)
    val current = run
    icons.request(IconSpec(PinSpecBuilder.iconKey(spec, density), spec), density, spriteUri, false) { icon ->
      if (current != run) return@request
      val m = marker
      if (icon != null && m != null) {
        m.setIcon(icon.descriptor)
        m.setAnchor(icon.anchorU, icon.anchorV)
      }
      if (i < FRAMES) {
        frame = i + 1
        main.postDelayed(tick, STEP_MS)
      } else {
        running = false
      }
    }
  }

  private companion object {
    const val FRAMES = 36
    const val STEP_MS = 33L
  }
}
