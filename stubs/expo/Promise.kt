// Stand-in for the Expo Modules runtime's Promise: the result of an AsyncFunction, settled by its body.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture

class Promise(private val result: CompletableFuture<Any?>) {
    fun resolve(value: Any?) {
        result.complete(value)
    }

    fun reject(exception: CodedException) {
        result.completeExceptionally(exception)
    }
}
