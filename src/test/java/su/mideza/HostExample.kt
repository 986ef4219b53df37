package su.mideza

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Base64
import java.io.File
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTextToSpeech

// The start: plays the app and the device, loads both modules through the stand-in Expo runtime and
// calls a few of their functions by name, as the app's JavaScript does. Run it with
// `mvn -q test -Dtest=HostExample`.
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = startHost()
        ShadowTextToSpeech.addVoice(Voice("ru-RU-x-example", Locale("ru", "RU"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        val voice = host.callAsync("MidezaTts", "russianVoice")
        startEngine(TextToSpeech.SUCCESS)
        println("MidezaTts.russianVoice() -> ${voice.await()}")
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "hello.wav")
        host.callAsync("MidezaTts", "synthesizeToFile", "Привет", "ru-RU-x-example", "file://$file").await()
        println("MidezaTts.synthesizeToFile(...) -> wrote ${file.length()} bytes to $file")

        println("MidezaVault.isDeviceSecure() -> ${host.call("MidezaVault", "isDeviceSecure")}")
        println("MidezaVault.wrapDataKey(false) -> ${host.callAsync("MidezaVault", "wrapDataKey", false).await()}")
        val sealed = host.callAsync("MidezaVault", "encrypt", Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP)).await() as Map<*, *>
        println("MidezaVault.encrypt(\"aGVsbG8=\") -> $sealed")
        println("MidezaVault.decrypt(blob, aad) -> ${host.callAsync("MidezaVault", "decrypt", sealed["blob"], sealed["aad"]).await()}")
        println("MidezaVault.sha256File(\"$file\") -> ${host.callAsync("MidezaVault", "sha256File", file.path).await()}")
        host.destroy()
    }
}
