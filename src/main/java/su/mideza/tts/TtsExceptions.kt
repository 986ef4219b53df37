/*
 * Errors the speech module raises, each a CodedException with a fixed code and message. Only the
 * synthesis failure puts the engine's error number in its message, and only the installer error
 * keeps a cause.
 */
package su.mideza.tts

import expo.modules.kotlin.exception.CodedException

class TtsEngineUnavailableException :
    CodedException("ERR_TTS_ENGINE_UNAVAILABLE", "The text-to-speech engine is unavailable.", null)

class TtsVoiceMissingException :
    CodedException("ERR_TTS_VOICE_MISSING", "The requested voice is not installed.", null)

class TtsOutputException :
    CodedException("ERR_TTS_OUTPUT", "The audio file could not be written.", null)

class TtsSynthesisFailedException(errorCode: Int) :
    CodedException("ERR_TTS_SYNTHESIS_FAILED", "Speech synthesis failed with engine error $errorCode.", null)

class TtsInstallUnavailableException(cause: Throwable) :
    CodedException("ERR_TTS_INSTALL_UNAVAILABLE", "No voice installer is available on this device.", cause)
