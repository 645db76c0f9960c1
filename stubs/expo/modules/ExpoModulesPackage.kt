// Stand-in for Expo's ExpoModulesPackage: the React package that starts Expo's module runtime with the
// modules that the app's generated ExpoModulesPackageList names.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModulesProvider

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val provider = Class.forName("expo.modules.ExpoModulesPackageList").getDeclaredConstructor().newInstance() as ModulesProvider
    return listOf(ExpoBridgeModule(AppContext(provider, reactContext)))
  }
}

/** The native module through which JavaScript reaches Expo's modules. */
class ExpoBridgeModule(val appContext: AppContext) : NativeModule {
  override fun getName() = "ExpoModules"

  override fun invalidate() = appContext.onDestroy()
}
