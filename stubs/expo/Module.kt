// Stand-in for the Expo Modules runtime's Module and its definition DSL, written from the modules' calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionBuilder
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
    var name = ""
    val functions = HashMap<String, (List<Any?>) -> Any?>()
    // An AsyncFunction settles the promise itself when its last parameter is a Promise, else by its return value.
    val asyncFunctions = HashMap<String, (List<Any?>, Promise) -> Unit>()
    var onDestroy: () -> Unit = {}

    // Arguments are only cast here, with a missing one read as null, and every body runs on the
    // caller's thread. Expo converts each argument from its JavaScript value and runs
    // AsyncFunctions off the JavaScript thread.
    inline fun <reified T> List<Any?>.arg(index: Int) = getOrNull(index) as T

    fun Name(name: String) {
        this.name = name
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
        functions[name] = { a -> body(a.arg(0)) }
    }

    inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
        functions[name] = { a -> body(a.arg(0), a.arg(1)) }
    }

    fun AsyncFunction(name: String, body: () -> Any?) {
        asyncFunctions[name] = { _, p -> p.resolve(body()) }
    }

    inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
        asyncFunctions[name] = { a, p -> if (p is P0) body(p) else p.resolve(body(a.arg(0))) }
    }

    inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
        asyncFunctions[name] = { a, p -> if (p is P1) body(a.arg(0), p) else p.resolve(body(a.arg(0), a.arg(1))) }
    }

    inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> Any?,
    ) {
        asyncFunctions[name] = { a, p ->
            if (p is P3) body(a.arg(0), a.arg(1), a.arg(2), p) else p.resolve(body(a.arg(0), a.arg(1), a.arg(2), a.arg(3)))
        }
    }

    fun OnDestroy(body: () -> Unit) {
        onDestroy = body
    }
}
