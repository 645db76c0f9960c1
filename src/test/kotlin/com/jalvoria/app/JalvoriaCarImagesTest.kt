/*
 * Calls the JalvoriaCarImages React module in a started app and checks its results. Each badge
 * call resolves to a file URI that is opened as a File and decoded for pixel checks. Separate
 * tests check that failed logos are not kept under the final name, that the pixel ratio is handed
 * on to the MapLibre view manager, and that car animations keep NativeAnimated frames running
 * across pauses.
 */
package com.jalvoria.app

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import com.facebook.react.animated.NativeAnimatedModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.reactnative.components.mapview.MLRNMapViewManager
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JalvoriaCarImagesTest {
  private val activity = JsSide.start().get()

  /**
   * The promise's value is a file URI string; only its path is used.
   */
  private fun badge(logoUrl: String, initial: String, dot: String) =
    File(Uri.parse(JsSide.callReact(activity, "JalvoriaCarImages", "operatorBadge", logoUrl, initial, dot).value as String).path!!)

  @Test fun badgeWithInitialAndDotIsCached() {
    val file = badge("", "J", "#22c55e")
    val bitmap = BitmapFactory.decodeFile(file.path)
    assertEquals(120, bitmap.width)
    // The badge is 120 px wide, and the pixel at (99, 99) is expected in the dot colour.
    assertEquals(Color.rgb(0x22, 0xc5, 0x5e), bitmap.getPixel(99, 99))
    assertEquals(Color.WHITE, bitmap.getPixel(60, 12))
    // Equal arguments give the same file, so the second call reuses the first badge.
    assertEquals(file, badge("", "J", "#22c55e"))
    // "22c55" has no leading # and is five digits long, and the pixel at the dot's position must
    // not then be green.
    assertNotEquals(Color.rgb(0x22, 0xc5, 0x5e), BitmapFactory.decodeFile(badge("", "J", "22c55").path).getPixel(99, 99))
  }

  @Test fun badgeWhoseLogoFailsIsNotCached() {
    val failing = badge("https://127.0.0.1:9/logo.png", "J", "")
    // A badge whose logo fails still resolves, with its name under the "gecici-" prefix, and no
    // file exists under the unprefixed name.
    assertTrue(failing.name.startsWith("gecici-"))
    assertFalse(File(failing.parentFile, failing.name.removePrefix("gecici-")).exists())
    assertEquals(badge("http://127.0.0.1:9/logo.png", "J", ""), badge("http://127.0.0.1:9/logo.png", "J", ""))
  }

  @Test fun pixelRatioReachesMapLibre() {
    // A method without a promise settles with no code once it has run.
    assertEquals(null, JsSide.callReact(activity, "JalvoriaCarImages", "setNextMapPixelRatio", 2.5).code)
    assertEquals(2.5f, MLRNMapViewManager.takeNextPixelRatio())
  }

  /**
   * While set alive, the frames keep running through a pause, and setting false stops them at
   * once. After a resume, a true then false leaves them running until the next pause stops them.
   */
  @Test fun carAnimationsKeepNativeAnimatedRunningThroughPause() {
    val controller = JsSide.start()
    val animated = JsSide.reactContext(controller.get()).getNativeModule(NativeAnimatedModule::class.java)!!
    JsSide.callReact(controller.get(), "JalvoriaCarImages", "setCarAnimationsAlive", true)
    controller.pause()
    JsSide.pump()
    assertTrue(animated.isFramesRunning)
    JsSide.callReact(controller.get(), "JalvoriaCarImages", "setCarAnimationsAlive", false)
    assertFalse(animated.isFramesRunning)
    controller.resume()
    JsSide.callReact(controller.get(), "JalvoriaCarImages", "setCarAnimationsAlive", true)
    JsSide.callReact(controller.get(), "JalvoriaCarImages", "setCarAnimationsAlive", false)
    assertTrue(animated.isFramesRunning)
    controller.pause()
    JsSide.pump()
    assertFalse(animated.isFramesRunning)
  }
}
