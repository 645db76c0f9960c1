/*
 * Checks that MapTemplateConfig and TravelEstimates call the lambdas they hold, and that they
 * compare by content. Every call is appended to one shared list, so the asserted order is the
 * order of the calls. Two configs built from equal arguments are equal and hash alike, although
 * each holds its own array. Estimates compare by the lambda they hold: the same onStop gives equal
 * values, a fresh lambda does not.
 */
package com.jalderix.nitro.swe.iternio.reactnativeautoplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class AutoplayValuesTest {
  private val calls = mutableListOf<Any>()
  private val onAppear: (Boolean?) -> Unit = { calls += "appear $it" }
  private val onClick: (Point) -> Unit = { calls += it }
  private val onStop: () -> Unit = { calls += "stop" }

  private fun config(panPercent: Double = 0.25) = MapTemplateConfig(
    "map", onAppear, null, null, null, null, 5000.0, VisibleTravelEstimate.FIRST, true, null, null, onClick, null, null,
    onStop, null, arrayOf(NitroMapButton("recenter")), arrayOf(NitroAction("menu")), NitroColor(-1, -16777216), panPercent, null
  )

  private fun estimates(onDone: () -> Unit) =
    TravelEstimates(Distance(12.5, "km"), DurationWithTimeZone(900.0, "Europe/Istanbul"), TimeRemainingColor.GREEN, AutoText("Home"), onDone)

  @Test fun configCallsItsLambdasAndComparesByContent() {
    val a = config()
    val b = config()
    a.onClick!!.invoke(Point(3.0, 4.0))
    a.onWillAppear!!.invoke(null)
    a.onStopNavigation.invoke()
    assertEquals(listOf(Point(3.0, 4.0), "appear null", "stop"), calls)
    // Each config() call builds new arrays, yet the assertions below still expect equality and
    // equal hashes.
    assertNotSame(a.mapButtons, b.mapButtons)
    assertEquals(a, b)
    assertEquals(a.hashCode(), b.hashCode())
    assertNotEquals(a, config(0.5))
  }

  @Test fun estimatesCallTheirLambdaAndCompareByIt() {
    val a = estimates(onStop)
    a._doNotUse!!.invoke()
    assertEquals(listOf("stop"), calls)
    assertEquals(a, estimates(onStop))
    assertEquals(a.hashCode(), estimates(onStop).hashCode())
    // A new empty lambda is a different object from onStop, so the estimates must differ.
    assertNotEquals(a, estimates {})
  }
}
