package com.jalvoria.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import expo.modules.ReactNativeHostWrapper

/**
 * The app's Application: its React Native host, with React Native's core package and the app's own
 * modules; Expo's host adds the Expo modules of [expo.modules.ExpoModulesPackageList].
 */
class MainApplication : Application(), ReactApplication {
  private val host: ReactNativeHost =
    ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), JalvoriaCarImagesPackage())
      },
    )

  override fun getReactNativeHost(): ReactNativeHost = host
}
