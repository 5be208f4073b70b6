// Stand-in for Expo's Module and its definition DSL (expo-modules-core), with only what the modules
// call, plus the host-side calls that the example and tests use to drive a definition.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Base of every native module: the host sets its [appContext] and reads its [definition].
 */
abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(this, name, body)
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionBuilder =
  ModuleDefinitionBuilder().apply(block)

/**
 * JS numbers arrive as Double, so a number is narrowed to the parameter's own number type.
 */
fun convertArgument(value: Any?, type: KType): Any? = when (type.classifier) {
  Int::class -> (value as Number?)?.toInt()
  Long::class -> (value as Number?)?.toLong()
  Float::class -> (value as Number?)?.toFloat()
  Double::class -> (value as Number?)?.toDouble()
  else -> value
}

/**
 * One AsyncFunction: a last parameter of type Promise gets the host's promise; otherwise the
 * return value resolves it. A throw rejects it.
 */
class AsyncFunctionComponent(private val types: List<KType>, private val body: (Array<Any?>) -> Any?) {
  fun call(args: List<Any?>, promise: Promise) {
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    try {
      val given = args.iterator()
      val values = Array(types.size) { i ->
        if (takesPromise && i == types.lastIndex) promise else convertArgument(given.next(), types[i])
      }
      val result = body(values)
      if (!takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", e.message, e)
    }
  }
}

/**
 * Functions and events, shared by a module's definition and its view's.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
open class ObjectDefinitionBuilder {
  val functions = mutableMapOf<String, AsyncFunctionComponent>()
  val events = mutableListOf<String>()

  fun Events(vararg names: String) {
    events += names
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = AsyncFunctionComponent(emptyList()) { body() }
  }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>())) { body(it[0] as P0) }
  }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
  }
}

/**
 * A module's definition: its name, hooks, functions, events and view.
 */
@Suppress("FunctionName")
class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  var name = ""
  val hooks = mutableMapOf<String, () -> Unit>()
  var view: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) = hooks.put("OnCreate", body)
  fun OnDestroy(body: () -> Unit) = hooks.put("OnDestroy", body)
  fun OnActivityEntersBackground(body: () -> Unit) = hooks.put("OnActivityEntersBackground", body)
  fun OnActivityEntersForeground(body: () -> Unit) = hooks.put("OnActivityEntersForeground", body)

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body)
  }

  /** Host side: runs the hook of that name, if the module has one. */
  fun hook(name: String) {
    hooks[name]?.invoke()
  }

  /** Host side: calls a function by name with JS-like arguments. */
  fun call(name: String, vararg args: Any?): HostPromise =
    HostPromise().also { functions.getValue(name).call(args.toList(), it) }
}

/**
 * A view's definition: its props, functions, events and props-updated hook.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val viewClass: KClass<T>) : ObjectDefinitionBuilder() {
  val props = mutableMapOf<String, (View, Any?) -> Unit>()
  var onViewDidUpdateProps: (View) -> Unit = {}

  inline fun <reified P> Prop(name: String, crossinline body: (view: T, value: P) -> Unit) {
    props[name] = { view, value -> body(view as T, convertArgument(value, typeOf<P>()) as P) }
  }

  inline fun <reified V : View> OnViewDidUpdateProps(crossinline body: (view: V) -> Unit) {
    onViewDidUpdateProps = { body(it as V) }
  }

  /** Host side: creates a view of this definition. */
  fun create(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
      .also { (it as? ExpoView)?.definedEvents = events.toSet() }

  /** Host side: sets props, then runs OnViewDidUpdateProps, as one update from JS. */
  fun update(view: View, vararg changes: Pair<String, Any?>) {
    changes.forEach { (name, value) -> props.getValue(name)(view, value) }
    onViewDidUpdateProps(view)
  }

  /** Host side: calls a view function by name; the view is its first argument. */
  fun call(view: View, name: String, vararg args: Any?): HostPromise =
    HostPromise().also { functions.getValue(name).call(listOf(view) + args, it) }
}
