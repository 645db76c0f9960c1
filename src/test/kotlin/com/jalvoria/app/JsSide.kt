package com.jalvoria.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactMethod
import expo.modules.ExpoBridgeModule
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** How a JavaScript promise settled: resolved with [value], or rejected with [code] and [error]. */
data class Settled(val value: Any?, val code: String?, val error: Throwable?)

/**
 * The JavaScript side's part, for the tests and the README's example: starts the manifest's activity as
 * Android does, and calls the modules that the running app registered by name, as JavaScript would.
 */
object JsSide {
  fun start(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  fun reactContext(activity: Activity): ReactContext =
    (activity.application as ReactApplication).reactNativeHost.reactInstanceManager.currentReactContext

  /** Calls the @ReactMethod [method] of module [module]; a method without a promise settles once it has run. */
  fun callReact(activity: Activity, module: String, method: String, vararg args: Any?): Settled {
    val target = requireNotNull(reactContext(activity).getNativeModule(module)) { "no module $module" }
    val function = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val promise = JsPromise()
    val values = function.parameterTypes.mapIndexed { i, type ->
      when (type) {
        com.facebook.react.bridge.Promise::class.java -> promise
        Double::class.javaPrimitiveType -> (args[i] as Number).toDouble()
        else -> args[i]
      }
    }
    function.invoke(target, *values.toTypedArray())
    if (promise !in values) pump().also { promise.resolve(null) }
    return promise.await()
  }

  /** Calls the async function [function] of Expo module [module]. */
  fun callExpo(activity: Activity, module: String, function: String, vararg args: Any?): Settled =
    JsPromise().also { expo(activity).callAsync(module, function, args.toList(), it) }.await()

  /** A live list of the [event]s that Expo module [module] sends. */
  fun listen(activity: Activity, module: String, event: String): List<Map<String, Any?>?> =
    CopyOnWriteArrayList<Map<String, Any?>?>().also { events -> expo(activity).addListener(module, event) { events.add(it) } }

  /** Runs the main looper's due tasks, then lets [ms] of the main looper's clock pass. */
  fun pump(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    var left = ms
    while (left > 0) {
      Thread.sleep(2)
      looper.idleFor(Duration.ofMillis(minOf(left, 16)))
      left -= 16
    }
  }

  /** Pumps the main looper, its clock going on, until [done] or [timeoutMs] of real time. */
  fun pumpUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      pump(16)
    }
  }

  private fun expo(activity: Activity) = (reactContext(activity).getNativeModule("ExpoModules") as ExpoBridgeModule).appContext

  private class JsPromise : com.facebook.react.bridge.Promise, expo.modules.kotlin.Promise {
    @Volatile private var settled: Settled? = null

    override fun resolve(value: Any?) {
      settled = Settled(value, null, null)
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      settled = Settled(null, code, cause)
    }

    fun await(): Settled {
      pumpUntil { settled != null }
      return settled!!
    }
  }
}
