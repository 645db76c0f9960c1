package expo.modules

import expo.modules.googlepinbitmaps.GooglePinBitmapsModule
import expo.modules.googlepinbitmaps.GooglePinLayerModule
import expo.modules.kotlin.ModulesProvider
import expo.modules.kotlin.modules.Module

/** The app's Expo modules, as Expo's autolinking lists them for the host to create. */
class ExpoModulesPackageList : ModulesProvider {
  override fun getModulesList(): List<Class<out Module>> =
    listOf(GooglePinBitmapsModule::class.java, GooglePinLayerModule::class.java)
}
