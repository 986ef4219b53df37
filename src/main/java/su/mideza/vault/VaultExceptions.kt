/*
 * Errors the vault module raises, each a CodedException with a fixed code. All but the
 * missing-data-key error take their message from the thrower. The keystore and file errors require
 * a cause, while the attestation and blob errors take one optionally.
 */
package su.mideza.vault

import expo.modules.kotlin.exception.CodedException

class VaultInvalidArgumentException(message: String) :
  CodedException("ERR_VAULT_INVALID_ARGUMENT", message, null)

class VaultAttestationUnsupportedException(message: String, cause: Throwable? = null) :
  CodedException("ERR_VAULT_ATTESTATION_UNSUPPORTED", message, cause)

class VaultKeystoreUnavailableException(message: String, cause: Throwable) :
  CodedException("ERR_VAULT_KEYSTORE_UNAVAILABLE", message, cause)

class VaultBlobRejectedException(message: String, cause: Throwable? = null) :
  CodedException("ERR_VAULT_BLOB_REJECTED", message, cause)

class VaultNoDataKeyException :
  CodedException("ERR_VAULT_NO_DATA_KEY", "No data key is loaded.", null)

class VaultFileUnreadableException(message: String, cause: Throwable) :
  CodedException("ERR_VAULT_FILE_UNREADABLE", message, cause)
