// Stands in for the Android Auto library's generated callback types (Func_* and their *_java wrappers).
package com.jalderix.nitro.swe.iternio.reactnativeautoplay

/** A callback with no parameters. */
fun interface Func_void { fun invoke() }

/** A callback taking a Boolean. */
fun interface Func_void_bool { fun invoke(value: Boolean) }

/** A callback taking an optional Boolean. */
fun interface Func_void_std__optional_bool_ { fun invoke(value: Boolean?) }

/** A callback taking a point. */
fun interface Func_void_Point { fun invoke(point: Point) }

/** A callback taking a point and a scale. */
fun interface Func_void_Point_double { fun invoke(point: Point, value: Double) }

/** A callback taking two optional points. */
fun interface Func_void_Point_std__optional_Point_ { fun invoke(x: Point?, y: Point?) }

/** A callback taking a color scheme. */
fun interface Func_void_ColorScheme { fun invoke(style: ColorScheme) }

/** Wraps a Kotlin lambda; equal when the wrapped lambda is the same. */
data class Func_void_java(val function: () -> Unit) : Func_void {
  override fun invoke() = function()
}

data class Func_void_bool_java(val function: (Boolean) -> Unit) : Func_void_bool {
  override fun invoke(value: Boolean) = function(value)
}

data class Func_void_std__optional_bool__java(val function: (Boolean?) -> Unit) : Func_void_std__optional_bool_ {
  override fun invoke(value: Boolean?) = function(value)
}

data class Func_void_Point_java(val function: (Point) -> Unit) : Func_void_Point {
  override fun invoke(point: Point) = function(point)
}

data class Func_void_Point_double_java(val function: (Point, Double) -> Unit) : Func_void_Point_double {
  override fun invoke(point: Point, value: Double) = function(point, value)
}

data class Func_void_Point_std__optional_Point__java(val function: (Point?, Point?) -> Unit) : Func_void_Point_std__optional_Point_ {
  override fun invoke(x: Point?, y: Point?) = function(x, y)
}

data class Func_void_ColorScheme_java(val function: (ColorScheme) -> Unit) : Func_void_ColorScheme {
  override fun invoke(style: ColorScheme) = function(style)
}
