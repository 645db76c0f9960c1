// Stand-in for Expo's module definition DSL: Name, Events, AsyncFunction (with runOnQueue) and OnDestroy.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()

class ModuleDefinitionData(
  val module: Module,
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val onDestroy: (() -> Unit)?,
)

/** An async function: its parameter types, its body and the queue it runs on. */
class AsyncFunctionComponent(private val types: List<KClass<*>>, private val body: (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Converts JavaScript's arguments to the parameter types; a trailing Promise parameter gets [promise]. */
  fun call(args: List<Any?>, promise: Promise) {
    try {
      val takesPromise = types.lastOrNull() == Promise::class
      val values = args.zip(types).map { (value, type) ->
        when (type) {
          Int::class -> (value as Number).toInt()
          Double::class -> (value as Number).toDouble()
          else -> value
        }
      }
      if (takesPromise) body(values + promise) else promise.resolve(body(values).takeUnless { it == Unit })
    } catch (e: Throwable) {
      promise.reject("ERR_UNEXPECTED", e.message, e)
    }
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder(private val module: Module) {
  private var name: String? = null
  private val functions = HashMap<String, AsyncFunctionComponent>()
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  /** The events the module sends; JavaScript listens to them by name, so nothing is kept. */
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg events: String) {}

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun function(name: String, types: List<KClass<*>>, body: (List<Any?>) -> Any?) =
    AsyncFunctionComponent(types, body).also { functions[name] = it }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    function(name, listOf(P0::class)) { a -> body(a[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    function(name, listOf(P0::class, P1::class)) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = function(name, listOf(P0::class, P1::class, P2::class, P3::class, P4::class)) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4)
  }

  fun build() = ModuleDefinitionData(module, requireNotNull(name), functions, onDestroy)
}
