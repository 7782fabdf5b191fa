package ai.openclaw.companion.network

/**
 * Persistence for the Ed25519 device identity, so the **same** keypair (and
 * therefore the same deviceId) can be restored later.
 */
interface DeviceKeyStore {
    /** Base64 PKCS#8 Ed25519 private key, or null if never generated. */
    fun loadDevicePrivateKey(): String?

    /** Base64 X.509 SubjectPublicKeyInfo Ed25519 public key, or null. */
    fun loadDevicePublicKey(): String?

    fun saveDeviceKeys(privateKeyBase64: String, publicKeyBase64: String)
}
