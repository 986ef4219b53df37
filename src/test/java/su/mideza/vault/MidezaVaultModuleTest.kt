package su.mideza.vault

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.util.Base64
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.mideza.await
import su.mideza.codeOf
import su.mideza.startHost

@RunWith(RobolectricTestRunner::class)
class MidezaVaultModuleTest {
  private val host = startHost()
  private val application = RuntimeEnvironment.getApplication()

  @After
  fun tearDown() {
    host.destroy()
    // VaultCrypto is a process-wide object. Without this, a key loaded by one test would reach the
    // next, whose fresh Keystore never wrapped it.
    VaultCrypto.forgetDataKey()
  }

  private fun call(function: String, vararg args: Any?) = host.callAsync("MidezaVault", function, *args)

  private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

  @Suppress("UNCHECKED_CAST")
  private fun encrypt(text: String) = call("encrypt", b64(text.toByteArray())).await() as Map<String, String>

  private fun decrypt(blob: String, aad: String) = String(Base64.decode(call("decrypt", blob, aad).await() as String, 0))

  @Test
  fun isDeviceSecureFollowsTheLockScreen() {
    val keyguard = shadowOf(application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
    keyguard.setIsDeviceSecure(true)
    assertEquals(true, host.call("MidezaVault", "isDeviceSecure"))
    keyguard.setIsDeviceSecure(false)
    assertEquals(false, host.call("MidezaVault", "isDeviceSecure"))
  }

  @Test
  fun attestedKeyChainCarriesTheNonce() {
    // This test's fresh Keystore holds no attested key yet, so there is no chain to return.
    assertEquals("ERR_VAULT_ATTESTATION_UNSUPPORTED", codeOf(call("getAttestationChain")))
    assertEquals("ERR_VAULT_INVALID_ARGUMENT", codeOf(call("generateAttestedKey", "not base64!")))
    assertEquals("ERR_VAULT_INVALID_ARGUMENT", codeOf(call("generateAttestedKey", b64(ByteArray(31)))))

    // The device has no StrongBox, so the key is made in the TEE.
    val nonce = ByteArray(32) { it.toByte() }
    call("generateAttestedKey", b64(nonce)).await()
    val chain = (call("getAttestationChain").await() as List<*>).map {
      CertificateFactory.getInstance("X.509").generateCertificate(Base64.decode(it as String, 0).inputStream()) as X509Certificate
    }
    assertEquals(2, chain.size)
    chain[0].verify(chain[1].publicKey)
    // The OID names Android's key attestation extension. Its octets hold the key description
    // sequence, whose field at index 4 is the attestation challenge.
    val description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(chain[0].getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).octets)
    assertArrayEquals(nonce, ASN1OctetString.getInstance(description.getObjectAt(4)).octets)
  }

  @Test
  fun dataKeyIsWrappedForgottenUnwrappedAndRotated() {
    assertEquals(false, host.call("MidezaVault", "hasDataKey"))
    val blob = call("wrapDataKey", false).await() as String
    val sealed = encrypt("secret")
    host.call("MidezaVault", "forgetDataKey")
    assertEquals(false, host.call("MidezaVault", "hasDataKey"))

    call("unwrapDataKey", blob).await()
    assertEquals(true, host.call("MidezaVault", "hasDataKey"))
    assertEquals("secret", decrypt(sealed.getValue("blob"), sealed.getValue("aad")))
    // No rotate argument is passed while a key is loaded, so the refusal comes back as an invalid
    // argument.
    assertEquals("ERR_VAULT_INVALID_ARGUMENT", codeOf(call("wrapDataKey")))

    val rotated = call("wrapDataKey", true).await() as String
    assertNotEquals(blob, rotated)
    // The old blob fails because rotation replaced the data key, not because the blob changed.
    assertEquals("ERR_VAULT_BLOB_REJECTED", codeOf(call("decrypt", sealed.getValue("blob"), sealed.getValue("aad"))))
    // The wrapped blob is 60 bytes: a 12-byte IV, 32 bytes of ciphertext and a 16-byte tag. Byte
    // 20 is ciphertext, so the tag check fails.
    val changed = Base64.decode(blob, 0).also { it[20] = (it[20] + 1).toByte() }
    assertEquals("ERR_VAULT_BLOB_REJECTED", codeOf(call("unwrapDataKey", b64(changed))))
    // 8 bytes is under the 28-byte minimum of IV plus tag.
    assertEquals("ERR_VAULT_BLOB_REJECTED", codeOf(call("unwrapDataKey", b64(ByteArray(8)))))
    assertEquals("ERR_VAULT_BLOB_REJECTED", codeOf(call("unwrapDataKey", "not base64!")))
  }

  @Test
  fun encryptionRoundTripsAndRejectsChangesAndAMissingKey() {
    assertEquals("ERR_VAULT_NO_DATA_KEY", codeOf(call("encrypt", b64("x".toByteArray()))))
    call("wrapDataKey", false).await()
    val sealed = encrypt("привет")
    assertEquals("привет", decrypt(sealed.getValue("blob"), sealed.getValue("aad")))

    // Changes the last byte, which belongs to the GCM tag.
    val changed = Base64.decode(sealed.getValue("blob"), 0).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
    assertEquals("ERR_VAULT_BLOB_REJECTED", codeOf(call("decrypt", b64(changed), sealed.getValue("aad"))))
    // A genuine blob with another encryption's AAD fails too, because the AAD is bound into the
    // tag.
    assertEquals("ERR_VAULT_BLOB_REJECTED", codeOf(call("decrypt", sealed.getValue("blob"), encrypt("other").getValue("aad"))))
    assertEquals("ERR_VAULT_INVALID_ARGUMENT", codeOf(call("encrypt", "not base64!")))
  }

  @Test
  fun destroyKeysLeavesNothingToUnwrapOrAttest() {
    val blob = call("wrapDataKey", false).await() as String
    call("generateAttestedKey", b64(ByteArray(32))).await()
    // Both the wrapping key and the attested key go, so the earlier blob can never be opened
    // again.
    call("destroyKeys").await()

    assertEquals(false, host.call("MidezaVault", "hasDataKey"))
    assertEquals("ERR_VAULT_BLOB_REJECTED", codeOf(call("unwrapDataKey", blob)))
    assertEquals("ERR_VAULT_ATTESTATION_UNSUPPORTED", codeOf(call("getAttestationChain")))
  }

  @Test
  fun sha256FileHashesAPathOrAUri() {
    val abc = File(application.cacheDir, "abc.txt").apply { writeText("abc") }
    val empty = File(application.cacheDir, "empty.txt").apply { writeText("") }
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", call("sha256File", abc.path).await())
    assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", call("sha256File", "file://$empty").await())
    // A file that does not exist counts as an invalid argument, not as an unreadable file.
    assertEquals("ERR_VAULT_INVALID_ARGUMENT", codeOf(call("sha256File", File(application.cacheDir, "none").path)))
  }

  @Test
  fun downloadNoticeShowsTheTitleAndProgressUntilStopped() {
    host.call("MidezaVault", "startDownloadNotice", "Model")
    // Robolectric does not run started services, so the test builds the service from the intent
    // the module sent and runs onStartCommand itself.
    val service = Robolectric.buildService(DownloadForegroundService::class.java, shadowOf(application).nextStartedService)
      .create().startCommand(0, 1)
    assertEquals("Model", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

    host.call("MidezaVault", "updateDownloadNotice", 3, 10)
    val notifications = shadowOf(application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // publish notifies under the same fixed id as the foreground notice, so one notification is
    // shown, now carrying the progress.
    val shown = notifications.allNotifications.single().extras
    assertEquals("Model" to 3, shown.getString(Notification.EXTRA_TITLE) to shown.getInt(Notification.EXTRA_PROGRESS))
    assertEquals(10, shown.getInt(Notification.EXTRA_PROGRESS_MAX))

    host.call("MidezaVault", "stopDownloadNotice")
    assertEquals(DownloadForegroundService::class.java.name, shadowOf(application).nextStoppedService.component?.className)
    // In Robolectric the stop call only records the intent. The notification goes away once the
    // service is destroyed.
    service.destroy()
    assertEquals(0, notifications.allNotifications.size)
  }
}
