// Stand-in for the Expo Modules runtime, the host that loads the modules inside the React Native app:
// it loads the module classes that expo-module.config.json names, hands each an app context holding
// the Android context, calls their functions by name as JavaScript does, and destroys them.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.CompletableFuture
import org.json.JSONObject

class AppContext(val reactContext: Context?)

class ModuleHost(config: File, context: Context) {
    private val modules = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules").let { names ->
        (0 until names.length()).map { Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module }
    }.map { module ->
        module.appContext = AppContext(context)
        module.definition()
    }.associateBy { it.name }

    /** Calls a Function: its value, or what it throws. */
    fun call(module: String, function: String, vararg args: Any?): Any? =
        modules.getValue(module).functions.getValue(function)(args.toList())

    /** Calls an AsyncFunction: a result that is rejected with a CodedException when the call fails. */
    fun callAsync(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
        val body = modules.getValue(module).asyncFunctions.getValue(function)
        val result = CompletableFuture<Any?>()
        val promise = Promise(result)
        try {
            body(args.toList(), promise)
        } catch (e: CodedException) {
            promise.reject(e)
        } catch (e: Exception) {
            promise.reject(CodedException("ERR_UNEXPECTED", e.message, e))
        }
        return result
    }

    /** Destroys the modules, running each OnDestroy. */
    fun destroy() = modules.values.forEach { it.onDestroy() }
}
