package su.mideza.tts

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

// Вся работа с движком идёт на ОДНОМ выделенном рабочем потоке, поэтому
// обращения к движку выполняются строго по очереди. Промисы синтеза ждут
// в `pending`, пока UtteranceProgressListener не сообщит результат.

class MidezaTtsModule : Module() {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mideza-tts")
    }
    private var engine: TextToSpeech? = null
    private val pending = ConcurrentHashMap<String, Promise>()
    @Volatile private var destroyed = false

    private val context: Context
        get() = appContext.reactContext ?: throw IllegalArgumentException("No Android context.")

    // Лениво создаёт движок и ждёт его инициализации до 10 секунд;
    // при неудаче движок освобождается и возвращается null.
    //
    // SAFETY: вызывается только на worker-потоке (см. onWorker ниже) —
    // `engine` пишется здесь и читается из того же потока, исключая гонку.
    private fun engineOrNull(): TextToSpeech? {
        engine?.let { return it }
        val latch = CountDownLatch(1)
        var ok = false
        // The init callback runs on another thread; `latch.await` makes its write to `ok` visible
        // here.
        val tts = TextToSpeech(context) { status ->
            ok = status == TextToSpeech.SUCCESS
            latch.countDown()
        }
        // On timeout or a failed status the half-built engine is shut down and `engine` stays
        // null, so the next call tries to create it again.
        if (!latch.await(10, TimeUnit.SECONDS) || !ok) {
            tts.shutdown()
            return null
        }
        tts.setOnUtteranceProgressListener(listener)
        engine = tts
        return tts
    }

    // Завершает ожидающий промис по id высказывания.
    private val listener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {}

        override fun onDone(utteranceId: String) {
            // Ids that are unknown or already removed by `rejectPending` are ignored, so each
            // promise settles once.
            val promise = pending.remove(utteranceId) ?: return
            promise.resolve(null)
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) {
            val promise = pending.remove(utteranceId) ?: return
            promise.reject(TtsSynthesisFailedException(TextToSpeech.ERROR))
        }

        override fun onError(utteranceId: String, errorCode: Int) {
            val promise = pending.remove(utteranceId) ?: return
            if (errorCode == TextToSpeech.ERROR_OUTPUT) {
                promise.reject(TtsOutputException())
            } else {
                promise.reject(TtsSynthesisFailedException(errorCode))
            }
        }
    }

    private fun bestRussianVoice(tts: TextToSpeech): Voice? {
        // Returns null when no offline, installed Russian voice exists; among the rest the highest
        // `quality` wins.
        return tts.voices.orEmpty()
            .filter { it.locale.language == "ru" }
            .filterNot { it.isNetworkConnectionRequired }
            .filterNot { it.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) }
            .maxByOrNull { it.quality }
    }

    private fun onWorker(promise: Promise, block: () -> Unit) {
        try {
            worker.execute {
                // Задача могла встать в очередь до OnDestroy — тогда движок
                // уже не трогаем, а промис отклоняем.
                if (destroyed) {
                    promise.reject(TtsEngineUnavailableException())
                    return@execute
                }
                try {
                    block()
                } catch (e: CodedException) {
                    promise.reject(e)
                } catch (e: Throwable) {
                    promise.reject(TtsSynthesisFailedException(TextToSpeech.ERROR))
                }
            }
        } catch (e: RejectedExecutionException) {
            // worker уже остановлен в OnDestroy — отвечаем промису сразу,
            // чтобы он не остался без ответа.
            promise.reject(TtsEngineUnavailableException())
        }
    }

    override fun definition() = ModuleDefinition {
        Name("MidezaTts")

        AsyncFunction("russianVoice") { promise: Promise ->
            onWorker(promise) {
                val tts = engineOrNull()
                val voice = tts?.let { bestRussianVoice(it) }
                // Resolves with null if the engine failed to start or no voice matched.
                promise.resolve(voice?.let { mapOf("name" to it.name) })
            }
        }

        AsyncFunction("synthesizeToFile") { text: String, voiceName: String, path: String, promise: Promise ->
            onWorker(promise) {
                val tts = engineOrNull() ?: throw TtsEngineUnavailableException()
                val voice = tts.voices?.firstOrNull { it.name == voiceName }
                    ?: throw TtsVoiceMissingException()
                // The engine is shared, so the voice is set again on every call.
                tts.voice = voice

                val target = File(Uri.parse(path).path ?: path)
                target.parentFile?.mkdirs()
                val utteranceId = UUID.randomUUID().toString()
                // The promise is registered before synthesis starts, so an early `onDone` can
                // still find it.
                pending[utteranceId] = promise
                val result = tts.synthesizeToFile(text, Bundle(), target, utteranceId)
                if (result != TextToSpeech.SUCCESS) {
                    // The entry is removed before throwing, so the listener cannot settle a
                    // promise that `onWorker` already rejects.
                    pending.remove(utteranceId)
                    throw TtsSynthesisFailedException(result)
                }
            }
        }

        // Запускает системный установщик TTS-голосов и возвращается сразу.
        Function("openVoiceInstall") {
            try {
                context.startActivity(
                    Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: ActivityNotFoundException) {
                throw TtsInstallUnavailableException(e)
            }
        }

        // Освобождает движок; ожидающие промисы отклоняются.
        AsyncFunction("shutdown") {
            stopEngine()
        }

        // destroyed-флаг заставляет onWorker отказывать в задачах,
        // ещё стоящих в очереди; затем движок освобождается и worker
        // останавливается.
        OnDestroy {
            // Set first, so tasks already queued see the flag before they touch the engine.
            destroyed = true
            stopEngine()
            // Queued after `stopEngine`'s task; `shutdown` still runs tasks already queued, so the
            // engine is released.
            worker.shutdown()
        }
    }

    // Отклоняет все ожидающие промисы синтеза.
    private fun rejectPending() {
        // Iterates over a copy of the keys because entries are removed during the loop.
        for (id in pending.keys.toList()) {
            // `remove` returns null if the listener already took the promise, so it is never
            // rejected twice.
            pending.remove(id)?.reject(TtsSynthesisFailedException(TextToSpeech.STOPPED))
        }
    }

    // Освобождение движка на worker-потоке: shutdown, затем сброс
    // `engine` и отклонение ожидающих промисов.
    private fun stopEngine() {
        try {
            worker.execute {
                try {
                    try { engine?.shutdown() } catch (e: Throwable) { Log.w("MidezaTts", "TextToSpeech.shutdown failed", e) }
                } finally {
                    engine = null
                    rejectPending()
                }
            }
        } catch (e: RejectedExecutionException) {
            // worker уже остановлен — отклоняем промисы прямо здесь.
            rejectPending()
        }
    }
}
