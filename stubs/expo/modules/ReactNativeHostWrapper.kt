// Stand-in for Expo's ReactNativeHostWrapper: the app's host with Expo's package added to its packages.
package expo.modules

import android.app.Application
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
  ReactNativeHost(application) {
  @Suppress("UNCHECKED_CAST")
  override fun getPackages(): List<ReactPackage> {
    // getPackages is protected on the wrapped host, so it is reached by reflection.
    val method = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    return method.invoke(host) as List<ReactPackage> + ExpoModulesPackage()
  }
}
