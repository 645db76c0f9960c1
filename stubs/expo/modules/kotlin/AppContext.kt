// Stand-in for Expo's AppContext: creates the app's Expo modules, runs their async functions on their
// queues and hands the events they send to the JavaScript listeners.
package expo.modules.kotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class AppContext(provider: ModulesProvider, reactContext: ReactContext) {
  private val context = WeakReference(reactContext)
  private val main = Handler(Looper.getMainLooper())
  private val background = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }
  private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()
  private val modules: Map<String, ModuleDefinitionData> = provider.getModulesList().associate { type ->
    val module = type.getDeclaredConstructor().newInstance()
    module.appContext = this
    module.definition().let { it.name to it }
  }

  val reactContext: Context? get() = context.get()

  /** The view with the given React tag in the current activity; React Native uses the tag as the view id. */
  @Suppress("UNCHECKED_CAST")
  fun <T : View> findView(viewTag: Int): T? = context.get()?.currentActivity?.findViewById<View>(viewTag) as T?

  /** JavaScript's call of [function] on module [moduleName]: the function runs on its queue and settles [promise]. */
  fun callAsync(moduleName: String, function: String, args: List<Any?>, promise: Promise) {
    val component = modules[moduleName]?.functions?.get(function)
      ?: return promise.reject("ERR_FUNCTION_NOT_FOUND", "$moduleName.$function is not defined", null)
    val call = Runnable { component.call(args, promise) }
    if (component.queue == Queues.MAIN) main.post(call) else background.execute(call)
  }

  /** JavaScript's subscription to the [event]s of module [moduleName]. */
  fun addListener(moduleName: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners.getOrPut("$moduleName.$event") { CopyOnWriteArrayList() }.add(listener)
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = modules.values.first { it.module === module }.name
    listeners["$name.$event"]?.forEach { it(body) }
  }

  fun onDestroy() {
    modules.values.forEach { it.onDestroy?.invoke() }
    background.shutdown()
  }
}
