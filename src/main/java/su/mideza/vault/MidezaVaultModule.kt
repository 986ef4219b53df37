/*
 * Exposes an Expo native module named MidezaVault that connects JavaScript calls to the Android
 * Keystore, to VaultCrypto's data-key and encryption operations, to SHA-256 file hashing and to a
 * download-notice foreground service. Each bridged function catches the Java exceptions its call
 * can raise and rethrows them as Vault exception types, so JavaScript sees a small set of error
 * kinds. The attestation key lives under the alias mideza-attestation, so generateAttestedKey has
 * to run before getAttestationChain can return a chain. VaultCrypto keeps the loaded data key
 * between calls, so encrypt and decrypt need an earlier wrapDataKey or unwrapDataKey.
 */
package su.mideza.vault

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.ProviderException
import java.security.spec.ECGenParameterSpec
import javax.crypto.AEADBadTagException

class MidezaVaultModule : Module() {

  /**
   * The context is resolved on each access rather than stored, so any function that reads it fails
   * with IllegalArgumentException while the module has no React context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("No Android context.")

  override fun definition() = ModuleDefinition {
    Name("MidezaVault")

    /**
     * True if the device has a PIN, pattern or password set.
     */
    Function("isDeviceSecure") {
      val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
      km.isDeviceSecure
    }

    // The nonce is decoded and checked before the keystore is touched, so a bad argument surfaces
    // as VaultInvalidArgumentException rather than as an attestation failure.
    AsyncFunction("generateAttestedKey") { nonceB64: String ->
      val nonce = try {
        Base64.decode(nonceB64, Base64.NO_WRAP)
      } catch (e: IllegalArgumentException) {
        throw VaultInvalidArgumentException("The attestation nonce is not valid base64.")
      }
      // Only exactly 32 bytes pass: a 44-character base64 string with one padding character
      // decodes to 32 and is accepted, while any other length is rejected.
      if (nonce.size != 32) throw VaultInvalidArgumentException("An attestation nonce is 32 bytes.")

      try {
        // StrongBox is requested only from API 28, where the StrongBox flag exists;
        // generateAttestationKey drops back to the TEE by itself when StrongBox is missing.
        generateAttestationKey(nonce, strongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
      } catch (e: GeneralSecurityException) {
        throw VaultAttestationUnsupportedException("Key attestation is not supported on this device.", e)
      } catch (e: ProviderException) {
        throw VaultAttestationUnsupportedException("Key attestation is not supported on this device.", e)
      }
    }

    /**
     * The attestation chain for the «mideza-attestation» key, base64 DER.
     */
    AsyncFunction("getAttestationChain") {
      try {
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password, hence null.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A null chain means no entry exists under the alias, for example when generateAttestedKey
        // has not created it yet.
        val chain = ks.getCertificateChain("mideza-attestation")
          ?: throw VaultAttestationUnsupportedException("No attestation key on this device.")
        // The certificates keep the keystore's order, leaf first, and each is base64 DER without
        // line breaks.
        chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
      } catch (e: KeyStoreException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: GeneralSecurityException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: IOException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      }
    }

    AsyncFunction("wrapDataKey") { rotate: Boolean? ->
      try {
        // A null rotate counts as false, so an already loaded key is kept and the call fails
        // instead of replacing it.
        VaultCrypto.wrapDataKey(rotate ?: false)
      } catch (e: IllegalStateException) {
        // A key is already loaded and there is no rotate=true.
        throw VaultInvalidArgumentException(e.message ?: "A data key is already loaded; pass rotate=true to replace it.")
      } catch (e: GeneralSecurityException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: ProviderException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: IOException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      }
    }

    AsyncFunction("unwrapDataKey") { blobB64: String ->
      try {
        VaultCrypto.unwrapDataKey(blobB64)
      } catch (e: AEADBadTagException) {
        throw VaultBlobRejectedException("The wrapped data key failed authentication.", e)
      } catch (e: IllegalArgumentException) {
        throw VaultBlobRejectedException(e.message ?: "The wrapped data key blob is malformed.")
      } catch (e: GeneralSecurityException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: ProviderException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: IOException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      }
    }

    Function("hasDataKey") { VaultCrypto.hasDataKey() }
    Function("forgetDataKey") { VaultCrypto.forgetDataKey() }

    AsyncFunction("destroyKeys") {
      try {
        VaultCrypto.destroyKeys()
      } catch (e: GeneralSecurityException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: ProviderException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      } catch (e: IOException) {
        throw VaultKeystoreUnavailableException("The Android Keystore is unavailable.", e)
      }
    }

    AsyncFunction("encrypt") { plaintextB64: String ->
      try {
        VaultCrypto.encrypt(plaintextB64)
      } catch (e: IllegalStateException) {
        // No data key loaded.
        throw VaultNoDataKeyException()
      } catch (e: IllegalArgumentException) {
        throw VaultInvalidArgumentException(e.message ?: "The plaintext is not valid base64.")
      }
    }

    AsyncFunction("decrypt") { blobB64: String, aadB64: String ->
      try {
        VaultCrypto.decrypt(blobB64, aadB64)
      } catch (e: IllegalStateException) {
        // No data key loaded.
        throw VaultNoDataKeyException()
      } catch (e: AEADBadTagException) {
        throw VaultBlobRejectedException("The ciphertext failed authentication.", e)
      } catch (e: IllegalArgumentException) {
        throw VaultBlobRejectedException(e.message ?: "The ciphertext blob is malformed.")
      } catch (e: GeneralSecurityException) {
        throw VaultBlobRejectedException("The ciphertext failed authentication.", e)
      }
    }

    AsyncFunction("sha256File") { uriOrPath: String ->
      val path = Uri.parse(uriOrPath).path ?: uriOrPath

      val file = File(path)
      // Directories and missing paths both fail here, before any stream is opened.
      if (!file.isFile) throw VaultInvalidArgumentException("\u0424\u0430\u0439\u043b\u0430 \u043d\u0435\u0442: $uriOrPath")
      val digest = MessageDigest.getInstance("SHA-256")
      try {
        file.inputStream().use { inp ->
          val buf = ByteArray(64 * 1024)
          while (true) {
            val n = inp.read(buf)
            // read returns -1 at end of stream; otherwise n is the count actually read, so only
            // those bytes enter the digest.
            if (n <= 0) break
            digest.update(buf, 0, n)
          }
        }
      } catch (e: IOException) {
        throw VaultFileUnreadableException("Could not read the file to hash.", e)
      } catch (e: SecurityException) {
        throw VaultFileUnreadableException("Not permitted to read the file to hash.", e)
      }
      // Each byte becomes two lowercase hex digits, and a negative byte is formatted as unsigned
      // (-1 gives ff), so the result is always 64 characters.
      digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Starts the foreground service that shows the download notice.
     */
    Function("startDownloadNotice") { title: String ->
      val intent = Intent(context, DownloadForegroundService::class.java).putExtra("title", title)
      // From API 26 a background app must start the service with startForegroundService, and the
      // service then has to call startForeground promptly; older versions use startService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    /** Updates the progress shown in the download notice. */
    Function("updateDownloadNotice") { completed: Int, total: Int ->
      DownloadForegroundService.publish(context, completed, total)
    }

    /** Stops the download notice's service. */
    Function("stopDownloadNotice") {
      // This targets the same service component as the start call; stopping a service that is not
      // running has no effect.
      context.stopService(Intent(context, DownloadForegroundService::class.java))
    }
  }

  /**
   * Generates the attestation key pair, in StrongBox when asked, falling back to the TEE
   * if StrongBox is unavailable.
   */
  private fun generateAttestationKey(nonce: ByteArray, strongBox: Boolean) {
    val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")

    // The alias is the same one getAttestationChain reads, and generating again under it replaces
    // the existing entry.
    val spec = KeyGenParameterSpec.Builder(
      "mideza-attestation",
      KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(false)
      .setAttestationChallenge(nonce)

    try {
      // The flag is only ever switched on, which is why the fallback builds a fresh spec instead
      // of reusing this builder.
      if (strongBox) spec.setIsStrongBoxBacked(true)
      kpg.initialize(spec.build())
      kpg.generateKeyPair()    // StrongBox throws here when there is no coprocessor
    } catch (e: StrongBoxUnavailableException) {
      if (!strongBox) throw e        // already TEE — no fallback
      // The retry passes strongBox=false, so recursion goes at most one level deep;
      // StrongBoxUnavailableException extends ProviderException, so a rethrow reaches
      // generateAttestedKey's ProviderException handler.
      generateAttestationKey(nonce, strongBox = false)
    }
  }
}
