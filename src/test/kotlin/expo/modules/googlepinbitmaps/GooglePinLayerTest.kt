/*
 * Drives the GooglePinLayer module as JavaScript would, calling its functions by name through
 * JsSide against a MapView built by renderMapView, and checks the Google Maps markers it leaves on
 * the map. Each test attaches a view tag, sends a scene JSON of pins and one cluster, then pumps
 * the main looper until the markers appear, keyed by tags "st:<id>" for pins and "cl:<key>" for
 * clusters. Attach has to come before setScene, and detach clears both the markers and the view's
 * children.
 */
package expo.modules.googlepinbitmaps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.jalvoria.app.JsSide
import com.rnmaps.maps.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GooglePinLayerTest {
  /**
   * JUnit makes a new test instance per test, so each test starts its own activity the first time
   * it calls into the module.
   */
  private val activity by lazy { JsSide.start().get() }

  private fun call(function: String, vararg args: Any?) = JsSide.callExpo(activity, "GooglePinLayer", function, *args)

  /**
   * Each pin stacks only itself and has no backs.
   */
  private fun pin(id: Int, lat: Double, lon: Double) = """{"id":$id,"lat":$lat,"lon":$lon,"stackIds":[$id],"backs":[]}"""

  /**
   * Every scene carries the same cluster "c1" (count 5) at 40.99, 28.99. So two pins make three
   * markers, and selectedId is sent as JSON null when no pin is selected.
   */
  private fun scene(seq: Int, vararg pins: String, selected: Int? = null, reduceMotion: Boolean = false) =
    """{"v":1,"seq":$seq,"selectedId":$selected,"tapZoom":13,
      "ctx":{"density":2,"locale":"en","tip":true,"spriteUri":"src_assets_pinsolid","reduceMotion":$reduceMotion},
      "points":{"1":{"id":1,"powerKw":50},"2":{"id":2,"powerKw":22},"3":{"id":3}},
      "pins":[${pins.joinToString(",")}],
      "clusters":[{"key":"c1","lat":40.99,"lon":28.99,"count":5,"label":"5"}]}"""

  /**
   * Keys markers by their tag, which must be a String. If two markers share a tag, the one added
   * last wins.
   */
  private fun markers(view: MapView) = view.map.markers.associateBy { it.tag as String }

  private fun attachWith(tag: Int, scene: String): MapView {
    val view = renderMapView(activity, tag)
    assertEquals(true, call("attach", tag).value)
    call("setScene", tag, scene)
    // Waiting for three markers assumes the scene has two pins plus the cluster.
    JsSide.pumpUntil { markers(view).size == 3 }
    return view
  }

  private fun assertAt(marker: Marker?, lat: Double, lon: Double) {
    assertEquals(lat, marker!!.position.latitude, 0.0)
    assertEquals(lon, marker.position.longitude, 0.0)
  }

  @Test
  fun attachPlacesUpdatesAndDetachesMarkers() {
    // No view was rendered with tag 404, so attach reports false.
    assertEquals(false, call("attach", 404).value)
    val view = attachWith(7, scene(1, pin(1, 41.0, 29.0), pin(2, 41.0, 29.01)))
    val first = markers(view)
    assertAt(first["st:1"], 41.0, 29.0)
    assertAt(first["st:2"], 41.0, 29.01)
    assertAt(first["cl:c1"], 40.99, 28.99)
    // Tip pins are 48 x 53 dp and the cluster of 5 is 34 x 34 dp, at density 2.
    val pinIcon = first.getValue("st:1").icon.bitmap
    // 48 x 53 dp at density 2 gives 96 x 106 px; the cluster's 34 dp gives 68 px.
    assertEquals(96 to 106, pinIcon.width to pinIcon.height)
    assertEquals(68, first.getValue("cl:c1").icon.bitmap.width)

    // Scene 2 moves pin 1 north, drops pin 2 and adds pin 3, while the cluster stays.
    call("setScene", 7, scene(2, pin(1, 41.001, 29.0), pin(3, 40.999, 29.0)))
    JsSide.pumpUntil { markers(view).keys == setOf("st:1", "st:3", "cl:c1") }
    // The same Marker object is moved rather than replaced.
    assertSame(first["st:1"], markers(view)["st:1"])
    assertAt(markers(view)["st:1"], 41.001, 29.0)
    assertAt(markers(view)["st:3"], 40.999, 29.0)

    call("detach", 7)
    assertTrue(view.map.markers.isEmpty())
    assertEquals(0, view.childCount)
  }

  @Test
  fun tapsEmitTheVisiblePinAndTheCluster() {
    // Pin 2 lies 40 px east and 20 px south of pin 1 (zoom 14): it is drawn above pin 1 and its
    // icon box covers pin 1's head, which the tap hits.
    val view = attachWith(8, scene(1, pin(1, 41.0, 29.0), pin(2, 40.998704, 29.003433)))
    val stations = JsSide.listen(activity, "GooglePinLayer", "onStationPress")
    val clusters = JsSide.listen(activity, "GooglePinLayer", "onClusterPress")
    val projection = view.map.projection
    val p1 = projection.toScreenLocation(LatLng(41.0, 29.0))
    // The tap is 58 px above pin 1's position and 4 px left of it. The expected event names pin 1
    // even though pin 2 is drawn above it, and candidateIds lists both pins under the tap.
    tap(view, p1.x - 4f, p1.y - 58f)
    JsSide.pump()
    assertEquals(1, stations.size)
    assertEquals(1, stations[0]!!["id"])
    assertEquals(listOf(1, 2), stations[0]!!["candidateIds"])

    val c = projection.toScreenLocation(LatLng(40.99, 28.99))
    tap(view, c.x.toFloat(), c.y.toFloat())
    JsSide.pump()
    // The cluster event carries the view tag, key, position and count, but no candidate list.
    assertEquals(mapOf("viewTag" to 8, "key" to "c1", "lon" to 28.99, "lat" to 40.99, "count" to 5), clusters.single())
  }

  @Test
  fun selectedTipPinPlaysItsHaloThenShowsItsOwnIcon() {
    // With reduce-motion the selected pin shows its own icon; without it the halo plays once.
    val view = attachWith(9, scene(1, pin(1, 41.0, 29.0), pin(2, 41.0, 29.01), selected = 1, reduceMotion = true))
    val marker = markers(view).getValue("st:1")
    val own = marker.icon
    // The selection stays on pin 1 but reduceMotion is now off, so the halo animation should run.
    call("setScene", 9, scene(2, pin(1, 41.0, 29.0), pin(2, 41.0, 29.01), selected = 1))
    var frames = 0
    // Counts the pumps that show a different icon. It stops only once the icon has changed at
    // least once and then returned to the pin's own descriptor.
    JsSide.pumpUntil {
      if (marker.icon !== own) frames++
      frames > 0 && marker.icon === own
    }
    assertTrue(frames > 3)
    // Two more seconds with the own icon still in place show that the halo plays once and does not
    // loop.
    JsSide.pump(2_000)
    assertSame(own, marker.icon)
  }
}
