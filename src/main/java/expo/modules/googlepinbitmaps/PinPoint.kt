package expo.modules.googlepinbitmaps

/**
 * Per-point data from the scene's `points` table, looked up by id.
 */
data class PinPoint(
    val id: Int,
    val powerKw: Double?,
    val powerDc: Boolean,
    val operatorName: String?,
    val operatorLogo: String?,
    val badgeColor: String?,
    val locationDisputed: Boolean,
    val unverified: Boolean,
)
