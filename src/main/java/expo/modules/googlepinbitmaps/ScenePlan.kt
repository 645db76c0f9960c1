package expo.modules.googlepinbitmaps

/**
 * Marker keys to remove and marker keys to add or update.
 */
class ScenePlan(val remove: List<String>, val update: List<String>)
