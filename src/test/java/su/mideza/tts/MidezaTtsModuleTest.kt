package su.mideza.tts

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.io.File
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import su.mideza.await
import su.mideza.codeOf
import su.mideza.startEngine
import su.mideza.startHost

@RunWith(RobolectricTestRunner::class)
class MidezaTtsModuleTest {
    private val host = startHost()
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    @After
    fun tearDown() {
        host.destroy()
        ShadowTextToSpeech.reset()
    }

    private fun voice(name: String, locale: Locale, quality: Int, network: Boolean = false, features: Set<String> = emptySet()) =
        ShadowTextToSpeech.addVoice(Voice(name, locale, quality, Voice.LATENCY_NORMAL, network, features))

    private fun synthesize(path: String) = host.callAsync("MidezaTts", "synthesizeToFile", "Привет", "ru-high", path)

    @Test
    fun russianVoiceIsTheBestInstalledOfflineRussianOne() {
        // Asked before any voice is added, so the answer is null.
        val none = host.callAsync("MidezaTts", "russianVoice")
        startEngine()
        assertNull(none.await())

        // Each decoy breaks one rule that ru-high keeps: wrong language, network voice, not
        // installed or lower quality. Three of them rate higher than ru-high.
        voice("en-best", Locale.US, Voice.QUALITY_VERY_HIGH)
        voice("ru-network", Locale("ru"), Voice.QUALITY_VERY_HIGH, network = true)
        voice("ru-missing", Locale("ru", "RU"), Voice.QUALITY_VERY_HIGH, features = setOf(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
        voice("ru-normal", Locale("ru", "RU"), Voice.QUALITY_NORMAL)
        voice("ru-high", Locale("ru", "RU"), Voice.QUALITY_HIGH)
        assertEquals(mapOf("name" to "ru-high"), host.callAsync("MidezaTts", "russianVoice").await())
    }

    @Test
    fun synthesizeToFileWritesTheFileAtAUriOrAPath() {
        voice("ru-high", Locale("ru", "RU"), Voice.QUALITY_HIGH)
        val uri = File(dir, "a/uri.wav")
        val byUri = synthesize("file://$uri")
        startEngine(TextToSpeech.SUCCESS)
        byUri.await()
        assertEquals("Привет\n", uri.readText())

        val path = File(dir, "b/path.wav")
        // No startEngine here, because the engine made for the first call is already ready and its
        // simulated success still holds.
        synthesize(path.path).await()
        assertEquals("Привет\n", path.readText())
    }

    @Test
    fun synthesizeToFileRejectsAMissingVoiceAnEngineErrorAndAnOutputError() {
        // No voice is installed yet, so this fails as a missing voice even though the engine is
        // set to report a synthesis error.
        val missing = synthesize(File(dir, "x.wav").path)
        startEngine(TextToSpeech.ERROR_SYNTHESIS)
        assertEquals("ERR_TTS_VOICE_MISSING", codeOf(missing))

        voice("ru-high", Locale("ru", "RU"), Voice.QUALITY_HIGH)
        // The engine error set above still holds now that the voice exists.
        assertEquals("ERR_TTS_SYNTHESIS_FAILED", codeOf(synthesize(File(dir, "x.wav").path)))
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.ERROR_OUTPUT)
        assertEquals("ERR_TTS_OUTPUT", codeOf(synthesize(File(dir, "x.wav").path)))
    }

    @Test
    fun openVoiceInstallStartsTheInstallerOrSaysThereIsNone() {
        host.call("MidezaTts", "openVoiceInstall")
        val application = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, application.nextStartedActivity.action)

        // With activity checks on, Robolectric throws for the installer intent that nothing
        // resolves, so the call fails at once.
        application.checkActivities(true)
        assertEquals("ERR_TTS_INSTALL_UNAVAILABLE", codeOf { host.call("MidezaTts", "openVoiceInstall") })
    }

    @Test
    fun shutdownRejectsAPendingSynthesis() {
        voice("ru-high", Locale("ru", "RU"), Voice.QUALITY_HIGH)
        val pending = synthesize(File(dir, "pending.wav").path)
        // No synthesis result is given, so the call is still pending when shutdown runs.
        startEngine()
        host.callAsync("MidezaTts", "shutdown").await()
        assertEquals("ERR_TTS_SYNTHESIS_FAILED", codeOf(pending))
        assertEquals(true, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    @Test
    fun callsAfterDestroyAreRefused() {
        // tearDown destroys the host again, so destroy must tolerate a second run.
        host.destroy()
        assertEquals("ERR_TTS_ENGINE_UNAVAILABLE", codeOf(host.callAsync("MidezaTts", "russianVoice")))
    }
}
