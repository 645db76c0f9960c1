// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric is on.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var fabricEnabled: Boolean = true
}
