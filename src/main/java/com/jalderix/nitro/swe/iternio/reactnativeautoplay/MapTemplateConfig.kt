/*
 * Holds the configuration of a map template: an id, optional lifecycle, gesture, appearance and
 * panning callbacks, a required stop-navigation callback, and optional buttons, header actions,
 * colors and numeric settings. Callbacks are stored as wrapper objects. The secondary constructor
 * builds those wrappers from plain Kotlin lambdas, while the companion's static factory receives
 * them already built and passes them straight through. Equality and hashing are overridden
 * together so the two array fields are compared by their elements rather than by reference.
 */
package com.jalderix.nitro.swe.iternio.reactnativeautoplay

import java.util.Objects

/**
 * The primary constructor takes callbacks already wrapped. Only id and onStopNavigation are
 * non-null, so every other field may be absent. In the secondary constructor each nullable lambda
 * is wrapped through ?.let, so a null lambda stays null, while onStopNavigation is always wrapped.
 */
data class MapTemplateConfig(
  val id: String,
  val onWillAppear: Func_void_std__optional_bool_?,
  val onWillDisappear: Func_void_std__optional_bool_?,
  val onDidAppear: Func_void_std__optional_bool_?,
  val onDidDisappear: Func_void_std__optional_bool_?,
  val onPopped: Func_void?,
  val autoDismissMs: Double?,
  val visibleTravelEstimate: VisibleTravelEstimate?,
  val backgroundManeuverNotifications: Boolean?,
  val onDidPan: Func_void_Point_std__optional_Point_?,
  val onDidUpdateZoomGestureWithCenter: Func_void_Point_double?,
  val onClick: Func_void_Point?,
  val onDoubleClick: Func_void_Point?,
  val onAppearanceDidChange: Func_void_ColorScheme?,
  val onStopNavigation: Func_void,
  val onAutoDriveEnabled: Func_void?,
  val mapButtons: Array<NitroMapButton>?,
  val headerActions: Array<NitroAction>?,
  val defaultGuidanceBackgroundColor: NitroColor?,
  val panButtonScrollPercentage: Double?,
  val onDidChangePanningInterface: Func_void_bool?
) {
  /* secondary constructor that takes Kotlin lambdas and wraps them */
  constructor(
    id: String,
    onWillAppear: ((/* willAppear */ Boolean?) -> Unit)?,
    onWillDisappear: ((/* willDisappear */ Boolean?) -> Unit)?,
    onDidAppear: ((/* didAppear */ Boolean?) -> Unit)?,
    onDidDisappear: ((/* didDisappear */ Boolean?) -> Unit)?,
    onPopped: (() -> Unit)?,
    autoDismissMs: Double?,
    visibleTravelEstimate: VisibleTravelEstimate?,
    backgroundManeuverNotifications: Boolean?,
    onDidPan: ((/* x */ Point?, /* y */ Point?) -> Unit)?,
    onDidUpdateZoomGestureWithCenter: ((/* centerOffset */ Point, /* percentScaled */ Double) -> Unit)?,
    onClick: ((/* point */ Point) -> Unit)?,
    onDoubleClick: ((/* point */ Point) -> Unit)?,
    onAppearanceDidChange: ((/* style */ ColorScheme) -> Unit)?,
    onStopNavigation: () -> Unit,
    onAutoDriveEnabled: (() -> Unit)?,
    mapButtons: Array<NitroMapButton>?,
    headerActions: Array<NitroAction>?,
    defaultGuidanceBackgroundColor: NitroColor?,
    panButtonScrollPercentage: Double?,
    onDidChangePanningInterface: ((/* isPanningInterfaceVisible */ Boolean) -> Unit)?
  ): this(id, onWillAppear?.let { Func_void_std__optional_bool__java(it) }, onWillDisappear?.let { Func_void_std__optional_bool__java(it) }, onDidAppear?.let { Func_void_std__optional_bool__java(it) }, onDidDisappear?.let { Func_void_std__optional_bool__java(it) }, onPopped?.let { Func_void_java(it) }, autoDismissMs, visibleTravelEstimate, backgroundManeuverNotifications, onDidPan?.let { Func_void_Point_std__optional_Point__java(it) }, onDidUpdateZoomGestureWithCenter?.let { Func_void_Point_double_java(it) }, onClick?.let { Func_void_Point_java(it) }, onDoubleClick?.let { Func_void_Point_java(it) }, onAppearanceDidChange?.let { Func_void_ColorScheme_java(it) }, Func_void_java(onStopNavigation), onAutoDriveEnabled?.let { Func_void_java(it) }, mapButtons, headerActions, defaultGuidanceBackgroundColor, panButtonScrollPercentage, onDidChangePanningInterface?.let { Func_void_bool_java(it) })

  // Arrays are compared by content
  override fun equals(other: Any?): Boolean {
    // The same instance returns at once, before the twenty-one field comparisons.
    if (this === other) return true
    // Besides rejecting other types and null, this check smart-casts other so its fields can be
    // read below.
    if (other !is MapTemplateConfig) return false
    // Objects.deepEquals treats two nulls as equal and compares arrays such as mapButtons element
    // by element. For the boxed Double fields it uses Double.equals, so two NaN values for
    // autoDismissMs count as equal while 0.0 and -0.0 do not. The && chain stops at the first
    // field that differs.
    return Objects.deepEquals(id, other.id) &&
      Objects.deepEquals(onWillAppear, other.onWillAppear) &&
      Objects.deepEquals(onWillDisappear, other.onWillDisappear) &&
      Objects.deepEquals(onDidAppear, other.onDidAppear) &&
      Objects.deepEquals(onDidDisappear, other.onDidDisappear) &&
      Objects.deepEquals(onPopped, other.onPopped) &&
      Objects.deepEquals(autoDismissMs, other.autoDismissMs) &&
      Objects.deepEquals(visibleTravelEstimate, other.visibleTravelEstimate) &&
      Objects.deepEquals(backgroundManeuverNotifications, other.backgroundManeuverNotifications) &&
      Objects.deepEquals(onDidPan, other.onDidPan) &&
      Objects.deepEquals(onDidUpdateZoomGestureWithCenter, other.onDidUpdateZoomGestureWithCenter) &&
      Objects.deepEquals(onClick, other.onClick) &&
      Objects.deepEquals(onDoubleClick, other.onDoubleClick) &&
      Objects.deepEquals(onAppearanceDidChange, other.onAppearanceDidChange) &&
      Objects.deepEquals(onStopNavigation, other.onStopNavigation) &&
      Objects.deepEquals(onAutoDriveEnabled, other.onAutoDriveEnabled) &&
      Objects.deepEquals(mapButtons, other.mapButtons) &&
      Objects.deepEquals(headerActions, other.headerActions) &&
      Objects.deepEquals(defaultGuidanceBackgroundColor, other.defaultGuidanceBackgroundColor) &&
      Objects.deepEquals(panButtonScrollPercentage, other.panButtonScrollPercentage) &&
      Objects.deepEquals(onDidChangePanningInterface, other.onDidChangePanningInterface)
  }

  /**
   * Must stay consistent with equals: a field added to that comparison belongs in this array too,
   * or equal configs may hash differently.
   */
  override fun hashCode(): Int {
    // contentDeepHashCode hashes nested arrays by content, matching the deepEquals result. For
    // example, two configs whose mapButtons are distinct arrays holding equal buttons get the same
    // hash. The order of fields here changes the hash value but not equality.
    return arrayOf<Any?>(id, onWillAppear, onWillDisappear, onDidAppear, onDidDisappear, onPopped, autoDismissMs, visibleTravelEstimate, backgroundManeuverNotifications, onDidPan, onDidUpdateZoomGestureWithCenter, onClick, onDoubleClick, onAppearanceDidChange, onStopNavigation, onAutoDriveEnabled, mapButtons, headerActions, defaultGuidanceBackgroundColor, panButtonScrollPercentage, onDidChangePanningInterface).contentDeepHashCode()
  }

  companion object {
    /**
     * Constructor called from C++
     */
    @JvmStatic
    private fun fromCpp(id: String, onWillAppear: Func_void_std__optional_bool_?, onWillDisappear: Func_void_std__optional_bool_?, onDidAppear: Func_void_std__optional_bool_?, onDidDisappear: Func_void_std__optional_bool_?, onPopped: Func_void?, autoDismissMs: Double?, visibleTravelEstimate: VisibleTravelEstimate?, backgroundManeuverNotifications: Boolean?, onDidPan: Func_void_Point_std__optional_Point_?, onDidUpdateZoomGestureWithCenter: Func_void_Point_double?, onClick: Func_void_Point?, onDoubleClick: Func_void_Point?, onAppearanceDidChange: Func_void_ColorScheme?, onStopNavigation: Func_void, onAutoDriveEnabled: Func_void?, mapButtons: Array<NitroMapButton>?, headerActions: Array<NitroAction>?, defaultGuidanceBackgroundColor: NitroColor?, panButtonScrollPercentage: Double?, onDidChangePanningInterface: Func_void_bool?): MapTemplateConfig {
      // No wrapping happens here: the callback objects arrive already wrapped and go straight to
      // the primary constructor.
      return MapTemplateConfig(id, onWillAppear, onWillDisappear, onDidAppear, onDidDisappear, onPopped, autoDismissMs, visibleTravelEstimate, backgroundManeuverNotifications, onDidPan, onDidUpdateZoomGestureWithCenter, onClick, onDoubleClick, onAppearanceDidChange, onStopNavigation, onAutoDriveEnabled, mapButtons, headerActions, defaultGuidanceBackgroundColor, panButtonScrollPercentage, onDidChangePanningInterface)
    }
  }
}
