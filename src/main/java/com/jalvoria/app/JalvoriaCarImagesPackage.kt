package com.jalvoria.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** Adds [JalvoriaCarImagesModule] to the app's React Native modules. */
class JalvoriaCarImagesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(JalvoriaCarImagesModule(reactContext))
}
