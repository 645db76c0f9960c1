package expo.modules.googlepinbitmaps

/**
 * The pure diff of [desired] against the keys currently on the map.
 *
 * [current] maps a key to the state last submitted for it, not just its membership.
 *
 * [ScenePlan.remove] is every key in [current] that is no longer wanted, in [current]'s
 * order. [ScenePlan.bounce] is the keys whose state changed, in [desired]'s order, each
 * judged by its first entry in [desired]. A key absent from [current] is not listed: it
 * is an add.
 */
internal fun planScene(
  current: Map<String, MarkerState>,
  desired: List<MarkerState>
): ScenePlan {
  // Sized at twice the list so it does not rehash while filling.
  val desiredKeys = HashSet<String>(desired.size * 2)

  // Only the first entry for a repeated key is compared.
  val bounce = ArrayList<String>()
  for (state in desired) {
    // A repeated key is skipped, so it is never bounced twice.
    if (!desiredKeys.add(state.key)) continue
    val previous = current[state.key]
    if (previous != null && previous != state) bounce.add(state.key)
  }

  val remove = ArrayList<String>()
  // Iteration follows current's own key order.
  for (key in current.keys) if (key !in desiredKeys) remove.add(key)

  return ScenePlan(remove, bounce)
}
