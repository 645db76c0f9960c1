/*
 * Builds JSON drawing specs for map markers: cluster bubbles and station pins made of circle,
 * text, sprite, zap, logo and group layers. Each spec is wrapped in a version-2 envelope with
 * width, height and a fractional anchor. prepare walks a scene and builds one spec per cluster.
 * For each pin it builds a base station spec with no logos, plus a second spec with resolved logos
 * when any needed logo has a local path. Selected tip pins are wrapped by withHalo, and every spec
 * gets a cache key from iconKey.
 */
package expo.modules.googlepinbitmaps

import java.security.MessageDigest
import java.util.Locale
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object PinSpecBuilder {
  /**
   * Folded into every key from iconKey, so changing it changes every key.
   */
  private const val SPRITE_REVISION = "pin-solid-v1"
  private const val UNVERIFIED_PIN_OPACITY = 0.45

  // Pin constants (viewBox coordinates).
  private const val DROP_SPRITE_W = 38.4
  private const val DROP_SPRITE_H = 48.0
  private const val DROP_RING_PAD = 5.0
  private const val SELECTED_PIN_SCALE = 1.3
  private const val HEAD_R = 19.0
  private const val HEAD_DY = 29.0
  private const val DISC_R = 12.0
  private const val LOGO_PX = 18.0
  private const val BADGE_R = 6.0
  private const val BADGE_DX = 13.0
  private const val BADGE_DY = 16.0
  private const val STACK_R = 8.0
  private const val STACK_DX = -13.0
  private const val STACK_DY = 42.0
  private const val STACK_TEXT_SIZE = 10.0
  private const val INITIAL_SIZE = 13.0

  // Compact circular pin: offsets are scaled by the unselected disc radius over HEAD_R (15/19).
  private const val CIRCLE_PIN_K = 15.0 / 19.0

  // Selection halo (natural pixels).
  private const val HALO_RING = 29.7
  private const val HALO_FROM = 24.7
  private const val HALO_WAVE_TO = 46.7
  private const val HALO_STROKE = 2.0
  /**
   * Minimum room withHalo keeps left of, above and right of the head centre.
   */
  private const val HALO_PAD = 48.7

  // Stacked back pins: drawn behind the head at a fixed offset + opacity.
  private val BACK_PIN_OFFSETS = listOf(
    doubleArrayOf(24.0, -6.0),
    doubleArrayOf(46.0, -12.0),
  )
  private val BACK_PIN_OPACITY = doubleArrayOf(0.92, 0.80)

  // Cluster bubble: its radius grows with the count.
  fun cluster(count: Int, label: String): JSONObject {
    // Throws IllegalArgumentException for a count of 0 or 1.
    require(count > 1) { "Invalid cluster count" }

    // The thresholds are checked from the top; e.g. a count of 150 gives radius 23, so a 46x46
    // bubble anchored at its centre.
    val radius = when {
      count >= 500 -> 26
      count >= 100 -> 23
      count >= 20 -> 20
      else -> 17
    }.toDouble()

    val fontSize = 13.0

    val layers = JSONArray()
      .put(circle(radius, radius, radius, "#1e293b"))
      .put(circle(radius, radius, radius - 1.5, "#ffffff").put("alpha", 0.95).put("stroke", 3))
      .put(text(radius, radius, fontSize, "#ffffff", label, 600))

    return spec(
      JSONObject().put("kind", "cluster").put("count", count).put("label", label),
      radius * 2,
      radius * 2,
      0.5,
      0.5,
      layers,
    )
  }

  // Power-type colour (AC / DC / DC-fast); grey when the power is unknown. Used as the pin body fill.
  fun powerColor(p: PinPoint): String {
    val kw = p.powerKw
    // Branch order matters: 150 kW DC is purple, 50 kW DC is orange, 22 kW AC is blue, and a null
    // kW is grey whatever powerDc says.
    return when {
      kw != null && p.powerDc && kw >= 150 -> "#7c3aed"
      kw != null && p.powerDc -> "#f97316"
      kw != null -> "#0ea5e9"
      else -> "#64748b"
    }
  }

  private fun dropPinScale(selected: Boolean): Double = if (selected) SELECTED_PIN_SCALE else 1.0

  // Station pin: a drop sprite on tip canvases, a compact circle otherwise, with optional
  // stacked back pins and a stack badge.
  fun station(
    point: PinPoint,
    backPoints: List<PinPoint>,
    stackLabel: String,
    fan: Boolean,
    selected: Boolean,
    tip: Boolean,
    locale: String,
    resolveLogo: (String) -> LogoRef?,
  ): JSONObject {
    // The head itself uses baseScale, while the canvas may be larger.
    val baseScale = dropPinScale(selected)
    // At most two back pins are drawn; none when the stack is fanned out.
    val backs = if (fan) emptyList() else backPoints.take(2)
    // Canvas scale; fanned pins reserve the selected size.
    val s = if (fan) SELECTED_PIN_SCALE else baseScale

    // Unselected: ringR 24, so the canvas is 48x53. Selected or fanned: ringR 31.2, so the canvas
    // is 62.4x68.9.
    val ringR = (HEAD_R + DROP_RING_PAD) * s
    val W = 2 * ringR
    val H = s * HEAD_DY + ringR

    // Extra room for the stacked back pins.
    val offs = BACK_PIN_OFFSETS.take(backs.size)
    // With two back pins dxMax is 46 and upMax is 12, so an unselected tip canvas grows to 94x65.
    val dxMax = offs.maxOfOrNull { it[0] } ?: 0.0
    val upMax = offs.maxOfOrNull { -it[1] } ?: 0.0
    val wTip = W + dxMax
    val hTip = H + upMax
    // Anchored pins: a compact circle in a fixed box, widened by the scaled back-pin offsets.
    val box = if (selected) 50.0 else 42.0
    val wAnch = box + dxMax * CIRCLE_PIN_K
    val hAnch = box + upMax * CIRCLE_PIN_K

    // Centre of the main head.
    val cx = if (tip) W / 2 else box / 2
    // Tip: the head sits baseScale*HEAD_DY above the bottom edge, where the drop's point is.
    // Anchored: the head is centred in the box at the bottom, with the back-pin room above it.
    val cy = if (tip) hTip - baseScale * HEAD_DY else hAnch - box / 2

    val children = JSONArray()
    // Any locale other than "en" gets Turkish rules, which decide how the initial letter is
    // uppercased.
    val locale = Locale.forLanguageTag(if (locale == "en") "en-US" else "tr-TR")

    // Back pins, behind the head, farthest first. When anchored the offsets shrink by CIRCLE_PIN_K.
    for (i in backs.indices.reversed()) {
      val (dx, dy) = offs[i]
      val bcx = cx + dx * (if (tip) 1.0 else CIRCLE_PIN_K)
      // Tip back pins are placed from the unscaled head height (hTip - HEAD_DY), not from cy.
      val bcy = if (tip) hTip + dy - HEAD_DY else cy + dy * CIRCLE_PIN_K
      drawHead(bcx, bcy, backs[i], selected = false, tip = tip, locale = locale, resolveLogo = resolveLogo, backIndex = i, children = children)
    }

    // Main head.
    drawHead(cx, cy, point, selected, tip, locale = locale, resolveLogo = resolveLogo, backIndex = null, children = children)

    // Stack badge with the stack label.
    if (!fan && stackLabel.isNotEmpty()) {
      // The badge offset follows the head's own scale: drop scale on tips, the compact-disc factor
      // otherwise.
      val sk = if (tip) baseScale else CIRCLE_PIN_K
      val bx = cx + STACK_DX * sk
      val by = if (tip) hTip - STACK_DY * sk else cy + STACK_DX * sk
      children.put(circle(bx, by, STACK_R + 1.5, "#ffffff"))
      children.put(circle(bx, by, STACK_R, "#0f172a"))
      children.put(text(bx, by, STACK_TEXT_SIZE, "#ffffff", stackLabel, 700))
    }

    // Tip pins anchor at the bottom edge under the head; anchored pins anchor at the head centre.
    return if (tip) {
      spec(JSONObject().put("kind", "station"), wTip, hTip, cx / wTip, 1.0, children)
    } else {
      spec(JSONObject().put("kind", "station"), wAnch, hAnch, cx / wAnch, cy / hAnch, children)
    }
  }

  /**
   * Appends one head's layers to children: optional disputed ring, drop sprite, body disc, white
   * inner disc, initial or zap glyph, logo, and status badge.
   */
  private fun drawHead(
    cx: Double,
    cy: Double,
    point: PinPoint,
    selected: Boolean,
    tip: Boolean,
    locale: Locale,
    resolveLogo: (String) -> LogoRef?,
    backIndex: Int?,
    children: JSONArray,
  ) {
    val k = dropPinScale(selected)
    val color = powerColor(point)
    // Tip: the head scales with the drop sprite. Otherwise a flat disc, smaller when not selected.
    val r = if (tip) HEAD_R * k else if (selected) HEAD_R else 15.0
    val disc = if (tip) DISC_R * k else 0.72 * r
    // Tip back pins take their fixed back opacity here; compact back pins get it from the group at
    // the end instead. Unverified, unselected heads drop to 0.45.
    val opacity = if (tip && backIndex != null) {
      BACK_PIN_OPACITY[backIndex]
    } else if (point.unverified && !selected) {
      UNVERIFIED_PIN_OPACITY
    } else {
      1.0
    }
    val headLayerList = JSONArray()

    if (!tip && point.locationDisputed) {
      headLayerList.put(circle(cx, cy, 2 + r, "#ef4444").put("stroke", 2))
    }
    if (tip) {
      val spriteW = k * DROP_SPRITE_W
      // The sprite's bottom edge lands at cy + HEAD_DY*k, the drop's point, so it lines up with
      // the canvas bottom for the main head.
      val spriteH = k * DROP_SPRITE_H
      headLayerList.put(
        JSONObject()
          .put("kind", "sprite").put("x", cx - spriteW / 2).put("y", cy + HEAD_DY * k - spriteH)
          .put("width", spriteW).put("height", spriteH).put("color", color).put("alpha", opacity)
      )
    }
    val head = circle(cx, cy, r, color).put("alpha", opacity)
    if (!tip) head.put("shadow", JSONObject().put("blur", 3).put("dy", 1).put("alpha", 0.30))
    headLayerList.put(head)
    if (!tip && selected) headLayerList.put(circle(cx, cy, r - 1, "#ffffff").put("stroke", 2))
    if (tip && point.locationDisputed) headLayerList.put(circle(cx, cy, (HEAD_R + DROP_RING_PAD) * k - 1, "#ef4444").put("stroke", 2))
    headLayerList.put(circle(cx, cy, disc, "#ffffff"))

    // Only the first character is used, uppercased under the given locale; a blank or null
    // operator name gives a zap glyph instead.
    val initial = point.operatorName?.trim().orEmpty()
    if (initial.isNotEmpty()) {
      headLayerList.put(text(cx, cy, if (tip) INITIAL_SIZE * k else disc, color, initial.substring(0, 1).uppercase(locale), 700))
    } else {
      headLayerList.put(JSONObject().put("kind", "zap").put("x", cx).put("y", cy).put("size", if (tip) 14 * k else 1.1 * disc).put("color", color))
    }

    // No logo layer is added unless the resolver returns a ref; prepare's base build resolves
    // nothing, so only the cached variant carries logos. The logo is clipped to the inner disc and
    // drawn over the initial.
    val resolvedLogo = point.operatorLogo?.takeIf { it.isNotEmpty() }?.let(resolveLogo)
    if (resolvedLogo != null) {
      headLayerList.put(
        JSONObject()
          .put("kind", "logo").put("x", cx).put("y", cy).put("size", if (tip) LOGO_PX * k else 2 * disc)
          .put("logo", JSONObject().put("uri", resolvedLogo.uri).put("localUri", resolvedLogo.localUri))
          .put("fit", if (tip) "contain" else "cover").put("clipR", disc)
      )
    }

    // Status badge dot, main head only.
    if (backIndex == null && !point.badgeColor.isNullOrEmpty()) {
      // Compact badges are placed from the box corner rather than scaled offsets.
      val box = if (selected) 50 else 42
      val bx = if (tip) cx + BADGE_DX * k else cx + box / 2.0 - 8
      val by = if (tip) cy + BADGE_DX * k else cy + box / 2.0 - 12
      val br = if (tip) BADGE_R * k + 2 else 5.0
      val inset = if (tip) 2.0 else 1.5
      headLayerList.put(circle(bx, by, br, "#ffffff"))
      headLayerList.put(circle(bx, by, br - inset, point.badgeColor))
    }

    // Compact back pins are wrapped in a group carrying one opacity, so all of their overlapping
    // layers fade together. Everything else is flattened into children.
    if (!tip && backIndex != null) {
      children.put(JSONObject().put("kind", "group").put("alpha", BACK_PIN_OPACITY[backIndex]).put("layers", headLayerList))
    } else {
      // Everything else is drawn directly into the pin's layers.
      for (i in 0 until headLayerList.length()) children.put(headLayerList.get(i))
    }
  }

  // Selection halo + optional "sonar" wave.
  fun withHalo(spec: JSONObject, color: String, wave: Double, breath: Double): JSONObject {
    // Assumes a selected tip spec: the head sits HEAD_DY*SELECTED_PIN_SCALE above the bottom and
    // anchor x marks the head centre.
    val w = spec.getDouble("width")
    val h = spec.getDouble("height")
    val headCx = spec.getJSONObject("anchor").getDouble("x") * w
    // Head centre of a selected tip pin: HEAD_DY * SELECTED_PIN_SCALE above the bottom.
    val headCy = h - HEAD_DY * SELECTED_PIN_SCALE
    // Example with no back pins: w 62.4 and h 68.9, so headCx and headCy are 31.2. That gives dx =
    // dy = 17.5, outW = max(79.9, 97.4) = 97.4 and outH = 86.4.
    val dx = max(0.0, HALO_PAD - headCx)
    val dy = max(0.0, HALO_PAD - headCy)
    val outW = max(w + dx, headCx + dx + HALO_PAD)
    val outH = h + dy

    val layers = JSONArray()
    // The ring's radius runs from 30.7 at breath 0 to 33.7 at breath 1, while its alpha fades from
    // 0.55 to 0.2.
    layers.put(
      circle(headCx + dx, headCy + dy, 3 * breath + HALO_RING + HALO_STROKE / 2, color)
        .put("alpha", 0.55 - 0.35 * breath)
        .put("stroke", HALO_STROKE)
    )
    // Wave: expands + fades while wave runs from 0 to 1.
    if (wave < 1) {
      layers.put(
        circle(
          headCx + dx, headCy + dy,
          HALO_FROM + (HALO_WAVE_TO - HALO_FROM) * wave + HALO_STROKE / 2,
          color,
        )
          .put("alpha", 0.55 * (1 - wave))
          .put("stroke", HALO_STROKE)
      )
    }

    // children are translated by (dx,dy).
    val pinLayers = shift(spec.getJSONArray("layers"), dx, dy)
    for (i in 0 until pinLayers.length()) layers.put(pinLayers.get(i))

    // The anchor y stays 1 because no room is added below the pin.
    return spec(spec.getJSONObject("identity"), outW, outH, (headCx + dx) / outW, 1.0, layers)
  }

  // Stable cache key: sprite revision, density and the canonical spec without local URIs.
  fun iconKey(spec: JSONObject, density: Double): String {
    val key = "$SPRITE_REVISION|$density|${canonical(spec)}"
    // SHA-256 gives 32 bytes, so the key is "nl-" followed by 64 lowercase hex characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    return "nl-" + digest.joinToString("") { "%02x".format(it) }
  }

  fun prepare(scene: PinScene, localLogo: (String) -> String?): PreparedScene {
    val density = scene.ctx.density
    val tip = scene.ctx.tip
    // A linked set drops duplicate logo names and keeps first-seen order.
    val logos = linkedSetOf<String>()
    val markers = ArrayList<PreparedMarker>(scene.clusters.size + scene.pins.size)

    scene.clusters.forEach { c ->
      val spec = cluster(c.count, c.label)
      markers.add(PreparedMarker("cl:${c.key}", c.lat, c.lon,
        1.0f, PinZOrder.CLUSTER,
        IconSpec(iconKey(spec, density), spec), null, null, c, null, null))
    }

    scene.pins.forEach { p ->
      val point = scene.points.getValue(p.id)
      val backs = p.backs.mapNotNull { scene.points[it] }
      val selected = p.id == scene.selectedId
      val needed = (listOf(point) + backs).mapNotNull { it.operatorLogo?.takeIf(String::isNotEmpty) }
      logos.addAll(needed)
      val base = prepareBuild(point, backs, p, selected, tip, scene) { null }
      // The logo variant is built only when at least one needed logo has a local path. Logos
      // without one still resolve to null and get no layer.
      val cached = needed.firstOrNull { localLogo(it) != null }?.let {
        prepareBuild(point, backs, p, selected, tip, scene) { raw -> localLogo(raw)?.let { local -> LogoRef(raw, local) } }
      }
      // Halos are only for selected tip pins; the stored source prefers the logo variant, and the
      // colour is the main point's power colour.
      val halo = if (selected && tip) HaloSource(cached ?: base, powerColor(point)) else null
      // Both the base icon and the optional logo icon get the same halo, so switching between them
      // keeps the selection look.
      markers.add(PreparedMarker("st:${p.id}", p.lat, p.lon, p.alpha.toFloat(),
        PinZOrder.station(p.lat, selected || p.fan), prepareIcon(halo, density, base),
        cached?.let { prepareIcon(halo, density, it) }, p, null, base, halo))
    }

    return PreparedScene(scene, markers, logos)
  }

  private fun prepareBuild(
    point: PinPoint,
    backs: List<PinPoint>,
    pin: PinEntry,
    selected: Boolean,
    tip: Boolean,
    scene: PinScene,
    resolveLogo: (String) -> LogoRef?,
  ): JSONObject = station(
    point,
    backs,
    pin.stackLabel,
    pin.fan,
    selected,
    tip,
    scene.ctx.locale,
    resolveLogo,
  )

  private fun prepareIcon(
    halo: HaloSource?,
    density: Double,
    base: JSONObject,
  ): IconSpec {
    // With wave 1 and breath 0, the static icon carries only the halo ring at its resting radius
    // and alpha.
    val spec = halo?.let { withHalo(base, it.color, 1.0, 0.0) } ?: base
    return IconSpec(iconKey(spec, density), spec)
  }

  private fun spec(
    identity: JSONObject,
    width: Double,
    height: Double,
    ax: Double,
    ay: Double,
    layers: JSONArray,
  ) = JSONObject()
    .put("version", 2)
    .put("identity", identity)
    .put("width", width)
    .put("height", height)
    .put("anchor", JSONObject().put("x", ax).put("y", ay))
    .put("layers", layers)

  private fun circle(x: Double, y: Double, r: Double, color: String) =
    JSONObject().put("kind", "circle").put("x", x).put("y", y).put("r", r).put("color", color)

  private fun text(
    x: Double,
    y: Double,
    size: Double,
    color: String,
    text: String,
    weight: Int,
  ) = JSONObject()
    .put("kind", "text")
    .put("x", x)
    .put("y", y)
    .put("size", size)
    .put("color", color)
    .put("text", text)
    .put("weight", weight)

  private fun shift(layers: JSONArray, dx: Double, dy: Double): JSONArray {
    val result = JSONArray()
    for (i in 0 until layers.length()) {
      // Each layer is copied via a string round trip, so the input spec is never mutated. Every
      // non-group layer must have numeric x and y or getDouble throws.
      val layer = JSONObject(layers.getJSONObject(i).toString())
      if (layer.getString("kind") == "group") {
        layer.put("layers", shift(layer.getJSONArray("layers"), dx, dy))
      } else {
        layer.put("x", layer.getDouble("x") + dx).put("y", layer.getDouble("y") + dy)
      }
      result.put(layer)
    }
    return result
  }

  /**
   * Sorted keys make the string independent of insertion order. Dropping "localUri" at every depth
   * keeps device file paths out of the cache key, and strings are quoted so they cannot be
   * confused with numbers.
   */
  private fun canonical(value: Any?): String = when (value) {
    is JSONObject -> value.keys().asSequence().filter { it != "localUri" }.sorted().joinToString(",", prefix = "{", postfix = "}") {
      "${JSONObject.quote(it)}:${canonical(value.get(it))}"
    }
    is JSONArray -> (0 until value.length()).joinToString(",", prefix = "[", postfix = "]") { canonical(value.get(it)) }
    is String -> JSONObject.quote(value)
    null -> "null"
    else -> value.toString()
  }
}
