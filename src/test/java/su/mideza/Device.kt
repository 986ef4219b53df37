package su.mideza

import android.speech.tts.TextToSpeech
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.security.Security
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertThrows
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.keystore.AndroidKeyStoreProvider

// Plays the device and the app: a fresh stand-in Keystore, then both modules loaded from the
// registration through the stand-in Expo runtime, with the Robolectric application as context.
fun startHost(): ModuleHost {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
    return ModuleHost(File("expo-module.config.json"), RuntimeEnvironment.getApplication())
}

// Plays the TTS engine: once the module has made it, it reports the next synthesis' result, if
// given, then that it is ready.
fun startEngine(synthesisResult: Int? = null) {
    repeat(1000) {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return@repeat Thread.sleep(10)
        synthesisResult?.let { shadowOf(tts).simulateSynthesizeToFileResult(it) }
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        return
    }
    throw AssertionError("The module made no TextToSpeech.")
}

fun <T> CompletableFuture<T>.await(): T = get(10, TimeUnit.SECONDS)

fun codeOf(result: CompletableFuture<*>) =
    (assertThrows(ExecutionException::class.java) { result.await() }.cause as CodedException).code

fun codeOf(call: () -> Any?) = assertThrows(CodedException::class.java) { call() }.code
