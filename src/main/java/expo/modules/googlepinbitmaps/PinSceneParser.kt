/*
 * Turns a scene JSON string into a PinScene, checking the version and density first and failing
 * fast by throwing on anything malformed. Points are read into an id-keyed map, which then serves
 * to drop pins that have no point. Clusters with fewer than two points are removed only when the
 * scene is built.
 */
package expo.modules.googlepinbitmaps

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser for the JSON marker-scene payload. Throws on an unsupported
 * version, a density outside 0.5..8.0 or a missing required field.
 * Pins without an entry in `points` are dropped, as are clusters of
 * fewer than two points.
 */
object PinSceneParser {
  /**
   * An equal sequence counts as stale: seq 7 against applied 7 gives false, while any seq wins
   * when nothing has been applied.
   */
  fun isNewer(seq: Long, applied: Long?) = applied == null || seq > applied

  fun parse(json: String): PinScene {
    val root = JSONObject(json)
    require(root.getInt("v") == 1) { "Unsupported scene version" }
    val ctxJson = root.getJSONObject("ctx")
    val density = ctxJson.getDouble("density")
    // A non-finite value such as NaN or infinity fails this check, as does 0.4.
    require(density.isFinite() && density in 0.5..8.0)

    val pointsJson = root.getJSONObject("points")
    val points = HashMap<Int, PinPoint>()
    // The map is keyed by each point's inner id rather than its JSON key, so duplicate ids keep
    // the last one read.
    for (key in pointsJson.keys()) {
      val pointJson = pointsJson.getJSONObject(key)
      val point = PinPoint(
        id = pointJson.getInt("id"),
        powerKw = pointJson.optNumber("powerKw"),
        powerDc = pointJson.optBoolean("powerDc", false),
        operatorName = pointJson.optText("operatorName"),
        operatorLogo = pointJson.optText("operatorLogo"),
        badgeColor = pointJson.optText("badgeColor"),
        locationDisputed = pointJson.optBoolean("locationDisputed", false),
        unverified = pointJson.optBoolean("unverified", false),
      )
      points[point.id] = point
    }
    // Every pin is fully parsed before filtering, so a malformed pin still throws even if its id
    // has no point.
    val pins = root.getJSONArray("pins").objects().map { pinJson ->
      PinEntry(
        id = pinJson.getInt("id"),
        lat = pinJson.getDouble("lat"),
        lon = pinJson.getDouble("lon"),
        stackIds = pinJson.getJSONArray("stackIds").ints(),
        stackLabel = pinJson.optString("stackLabel", ""),
        backs = pinJson.getJSONArray("backs").ints(),
        fan = pinJson.optBoolean("fan", false),
        alpha = pinJson.optDouble("alpha", 1.0),
      )
    }.filter { points.containsKey(it.id) }
    val clusters = root.getJSONArray("clusters").objects().map { cl ->
      ClusterEntry(
        key = cl.getString("key"),
        lat = cl.getDouble("lat"),
        lon = cl.getDouble("lon"),
        count = cl.getInt("count"),
        label = cl.getString("label"),
      )
    }
    val seq = root.getLong("seq")
    val ctx = PinContext(
      density = density,
      locale = ctxJson.getString("locale"),
      tip = ctxJson.getBoolean("tip"),
      spriteUri = ctxJson.getString("spriteUri"),
      reduceMotion = ctxJson.optBoolean("reduceMotion", false),
    )
    // A missing or explicit null selectedId both give null.
    val selectedId = if (root.isNull("selectedId")) null else root.getInt("selectedId")
    val tapZoom = root.getDouble("tapZoom")

    // A count of 0 or 1 drops the cluster.
    return PinScene(seq, ctx, selectedId, tapZoom, points, pins, clusters.filter { it.count > 1 })
  }

  // Missing, null, non-numeric and non-finite values all come back as null.
  private fun JSONObject.optNumber(name: String): Double? {
    if (isNull(name)) return null
    // optDouble yields NaN for non-numeric values, and NaN is then turned into null.
    val value = optDouble(name)
    return if (value.isFinite()) value else null
  }

  private fun JSONObject.optText(name: String): String? = if (isNull(name)) null else optString(name)

  private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

  private fun JSONArray.ints(): List<Int> =
    (0 until length()).map { getInt(it) }
}
