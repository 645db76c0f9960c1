package expo.modules.googlepinbitmaps

/**
 * One parsed marker scene: its sequence number, render context, selection,
 * point table and the pins and clusters to draw.
 */
data class PinScene(
    val seq: Long,
    val ctx: PinContext,
    val selectedId: Int?,
    val tapZoom: Double,
    val points: Map<Int, PinPoint>, // keyed by id
    val pins: List<PinEntry>,
    val clusters: List<ClusterEntry>,
)
