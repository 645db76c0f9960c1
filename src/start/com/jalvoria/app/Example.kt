/*
 * Serves a bundled PNG from a loopback HTTP server and reads the example input with every $LOGO
 * replaced by that server's URL. It starts the app and calls each JalvoriaCarImages and
 * GooglePinBitmaps function. It then attaches GooglePinLayer to a rendered map view, sets a scene
 * and waits until every marker exists. Last it taps two markers, prints the events that were sent
 * and detaches. The listeners are added before attach, so no press event can be sent before they
 * exist.
 */
package com.jalvoria.app

import com.sun.net.httpserver.HttpServer
import expo.modules.googlepinbitmaps.renderMapView
import expo.modules.googlepinbitmaps.tap
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's example: in the started app, the JavaScript side's part once for each module function,
 * with the inputs of src/start/example.json (or -Dexample=FILE); every result and event is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
  /**
   * A rejection prints its code and message; otherwise the resolved value is printed.
   */
  private fun show(call: String, settled: Settled) =
    println("$call -> " + (settled.code?.let { "rejected $it: ${settled.error?.message}" } ?: settled.value))

  @Test fun run() {
    // The operator's logo server, on this machine.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // The served bytes are a real PNG, so the logo download decodes as an image and is kept.
    val logo = File("src/main/res/drawable-nodpi/src_assets_pinsolid.png").readBytes()
    server.createContext("/") { it.sendResponseHeaders(200, logo.size.toLong()); it.responseBody.use { body -> body.write(logo) } }
    server.start()
    val raw = File(System.getProperty("example", "src/start/example.json")).readText()
    // Port 0 lets the system pick a free port, which is read back from the running server; the
    // input's logoPath is appended to it.
    val logoUrl = "http://127.0.0.1:${server.address.port}" + JSONObject(raw).getString("logoPath")
    // The port is known only now, so the raw text is parsed a second time with each $LOGO replaced
    // by the full logo URL.
    val input = JSONObject(raw.replace("\$LOGO", logoUrl))
    val activity = JsSide.start().get()

    val badge = input.getJSONObject("operatorBadge")
    show("JalvoriaCarImages.operatorBadge", JsSide.callReact(activity, "JalvoriaCarImages", "operatorBadge", badge.getString("logoUrl"), badge.getString("initial"), badge.getString("dot")))
    show("JalvoriaCarImages.setNextMapPixelRatio", JsSide.callReact(activity, "JalvoriaCarImages", "setNextMapPixelRatio", input.getDouble("pixelRatio")))
    show("JalvoriaCarImages.setCarAnimationsAlive", JsSide.callReact(activity, "JalvoriaCarImages", "setCarAnimationsAlive", input.getBoolean("carAnimationsAlive")))

    val render = input.getJSONObject("render")
    show("GooglePinBitmaps.render", JsSide.callExpo(activity, "GooglePinBitmaps", "render", render.getJSONObject("spec").toString(), render.getString("name"), render.getString("spriteUri"), render.getDouble("density")))
    show("GooglePinBitmaps.resolveLogo", JsSide.callExpo(activity, "GooglePinBitmaps", "resolveLogo", logoUrl))

    val tag = input.getInt("mapTag")
    val mapView = renderMapView(activity, tag)
    val events = listOf("onStationPress", "onClusterPress").associateWith { JsSide.listen(activity, "GooglePinLayer", it) }
    show("GooglePinLayer.attach", JsSide.callExpo(activity, "GooglePinLayer", "attach", tag))
    val scene = input.getJSONObject("scene")
    show("GooglePinLayer.setScene", JsSide.callExpo(activity, "GooglePinLayer", "setScene", tag, scene.toString()))
    // One marker is expected for each pin and each cluster of the scene.
    val expected = scene.getJSONArray("pins").length() + scene.getJSONArray("clusters").length()
    JsSide.pumpUntil { mapView.map.markers.size == expected }
    // After the count matches, another 1.5 s of main-looper time passes before the markers are
    // printed.
    JsSide.pump(1_500)
    for (marker in mapView.map.markers) {
      println("marker ${marker.tag} at ${marker.position.latitude},${marker.position.longitude} z=${marker.zIndex} icon ${marker.icon.bitmap.width}x${marker.icon.bitmap.height}")
    }
    // The first pin's tag is built as "st:" plus its id, and the cluster's as "cl:c1".
    for (key in listOf("st:${scene.getJSONArray("pins").getJSONObject(0).getInt("id")}", "cl:c1")) {
      // A finger's tap on the middle of the marker's icon.
      val marker = mapView.map.markers.first { it.tag == key }
      val point = mapView.map.projection.toScreenLocation(marker.position)
      // The projection gives the anchor's pixel, so the point is moved to the icon's centre: with
      // anchor (0.5, 1.0) and a 106 px icon, y moves up by 53.
      tap(mapView, point.x + (0.5f - marker.anchorU) * marker.icon.bitmap.width, point.y + (0.5f - marker.anchorV) * marker.icon.bitmap.height)
    }
    // Lets the taps' press events reach the live listener lists before they are printed.
    JsSide.pump(100)
    events.forEach { (event, sent) -> sent.forEach { println("event $event: $it") } }
    show("GooglePinLayer.detach", JsSide.callExpo(activity, "GooglePinLayer", "detach", tag))
    println("markers after detach: ${mapView.map.markers.size}")
    server.stop(0)
  }

}
