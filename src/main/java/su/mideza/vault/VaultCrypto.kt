/*
 * Keeps one 32-byte AES data key in memory and seals caller bytes with it in AES-GCM. The key
 * reaches storage only as a blob sealed by a Keystore AES key, which wrapDataKey makes on first
 * use. wrapDataKey or unwrapDataKey must load the key before encrypt or decrypt, which otherwise
 * throw IllegalStateException. Every public member is synchronized on the object, so the key is
 * read and replaced under one lock.
 */
package su.mideza.vault

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The data key: 256 random bits kept in memory, stored by the caller only wrapped (AES-GCM) by a
 * key in the Android Keystore. Blobs are the 12-byte IV followed by the ciphertext and its tag.
 */
object VaultCrypto {
  private const val WRAP_ALIAS = "mideza-data-key"
  private const val IV_BYTES = 12
  private const val TAG_BITS = 128
  private val random = SecureRandom()
  private var dataKey: ByteArray? = null

  @Synchronized
  fun wrapDataKey(rotate: Boolean): String {
    // Replacing a loaded key needs rotate. After a rotation, blobs sealed under the old key no
    // longer open.
    check(dataKey == null || rotate) { "A data key is already loaded; pass rotate=true to replace it." }
    val key = ByteArray(32).also { random.nextBytes(it) }
    // The new key is sealed before the old one is dropped, so a failure here keeps any key that is
    // already loaded.
    val blob = seal(keyStore().getKey(WRAP_ALIAS, null) ?: createWrappingKey(), key, null)
    forgetDataKey()
    dataKey = key
    return Base64.encodeToString(blob, Base64.NO_WRAP)
  }

  @Synchronized
  fun unwrapDataKey(blobB64: String) {
    val wrappingKey = keyStore().getKey(WRAP_ALIAS, null)
      ?: throw IllegalArgumentException("No Keystore key on this device can open the data key.")
    // Bad Base64 throws IllegalArgumentException. An altered blob, or one sealed under another
    // Keystore key, fails the GCM tag check.
    val key = open(wrappingKey, Base64.decode(blobB64, Base64.NO_WRAP), null)
    require(key.size == 32) { "The wrapped data key has the wrong length." }
    forgetDataKey()
    dataKey = key
  }

  @Synchronized
  fun hasDataKey() = dataKey != null

  @Synchronized
  fun forgetDataKey() {
    dataKey?.fill(0)
    dataKey = null
  }

  @Synchronized
  fun destroyKeys() {
    forgetDataKey()
    keyStore().apply {
      deleteEntry(WRAP_ALIAS)
      deleteEntry("mideza-attestation")
    }
  }

  /** The AAD is 16 fresh random bytes, returned beside the blob for `decrypt`. */
  @Synchronized
  fun encrypt(plaintextB64: String): Map<String, String> {
    val key = SecretKeySpec(checkNotNull(dataKey) { "No data key is loaded." }, "AES")
    val plaintext = Base64.decode(plaintextB64, Base64.NO_WRAP)
    // A fresh AAD per call ties each blob to it, so decrypting with another call's AAD fails the
    // tag check.
    val aad = ByteArray(16).also { random.nextBytes(it) }
    val blob = seal(key, plaintext, aad)
    return mapOf("blob" to Base64.encodeToString(blob, Base64.NO_WRAP), "aad" to Base64.encodeToString(aad, Base64.NO_WRAP))
  }

  @Synchronized
  fun decrypt(blobB64: String, aadB64: String): String {
    val key = SecretKeySpec(checkNotNull(dataKey) { "No data key is loaded." }, "AES")
    val plaintext = open(key, Base64.decode(blobB64, Base64.NO_WRAP), Base64.decode(aadB64, Base64.NO_WRAP))
    return Base64.encodeToString(plaintext, Base64.NO_WRAP)
  }

  private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun createWrappingKey(): Key {
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(WRAP_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build()
    )
    return generator.generateKey()
  }

  // The cipher picks the IV, as the Android Keystore requires for its keys.
  private fun seal(key: Key, plaintext: ByteArray, aad: ByteArray?): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    aad?.let { cipher.updateAAD(it) }
    // The blob is the 12-byte IV, then ciphertext as long as the plaintext, then the 16-byte tag.
    // For example, 5 plaintext bytes give a 33-byte blob.
    return cipher.iv + cipher.doFinal(plaintext)
  }

  private fun open(key: Key, blob: ByteArray, aad: ByteArray?): ByteArray {
    // 28 bytes, the IV plus the tag, is the blob of an empty plaintext, so anything shorter is
    // refused.
    require(blob.size >= IV_BYTES + TAG_BITS / 8) { "The blob is too short." }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES))
    aad?.let { cipher.updateAAD(it) }
    return cipher.doFinal(blob, IV_BYTES, blob.size - IV_BYTES)
  }
}
