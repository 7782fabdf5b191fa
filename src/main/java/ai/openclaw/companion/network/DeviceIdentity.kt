package ai.openclaw.companion.network

import net.i2p.crypto.eddsa.EdDSAPublicKey
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Device identity = an Ed25519 keypair. The **deviceId is the lowercase hex
 * SHA-256 of the raw 32-byte public key**.
 *
 * [sign] Ed25519-signs the UTF-8 bytes of a v2 challenge payload and returns
 * the base64 signature:
 *
 *   v2 payload = version|deviceId|clientId|clientMode|role|scopes(csv)
 *                |signedAtMs|token|nonce
 */
class DeviceIdentity private constructor(private val keyPair: KeyPair) {

    /**
     * Hashing the raw 32 bytes rather than the SPKI encoding keeps the deviceId the same whichever
     * encoding the provider returns. The result is 64 hex characters.
     */
    val deviceId: String = sha256Hex(rawPublicKey())
    val publicKeyBase64: String = Base64.getEncoder().encodeToString(rawPublicKey())

    // Base64 PKCS#8 private key and X.509 SPKI public key, for persisting and
    // later restoring the same keypair.
    fun privateKeyBase64(): String = Base64.getEncoder().encodeToString(keyPair.private.encoded)
    fun publicKeySpkiBase64(): String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    /** The Ed25519 public key. */
    fun publicKey(): PublicKey = keyPair.public

    /** Raw 32-byte Ed25519 public key (SPKI-stripped). */
    fun rawPublicKey(): ByteArray = rawPublicKeyOf(keyPair.public)

    /** Build the v2 payload string to sign. */
    fun buildV2Payload(
        nonce: String,
        signedAtMs: Long,
        token: String,
        role: String,
        clientId: String,
        clientMode: String,
        scopes: List<String> = emptyList(),
    ): String = listOf(
        SIGNATURE_VERSION, deviceId, clientId, clientMode, role,
        scopes.joinToString(","),
        signedAtMs.toString(), token, nonce,
    ).joinToString("|")

    /** Ed25519-sign [payload]'s UTF-8 bytes -> base64 signature. */
    fun sign(payload: String): String {
        val sig = Ed25519Provider.sign(keyPair.private, payload.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(sig)
    }

    /** Convenience: build the v2 payload and sign it in one step. */
    fun signPayload(
        nonce: String,
        signedAtMs: Long,
        token: String,
        role: String,
        clientId: String,
        clientMode: String,
        scopes: List<String> = emptyList(),
    ): String = sign(
        buildV2Payload(nonce, signedAtMs, token, role, clientId, clientMode, scopes),
    )

    /**
     * Only the deviceId is printed, so logging an identity shows no key material.
     */
    override fun toString(): String = "DeviceIdentity(deviceId=$deviceId)"

    companion object {
        /**
         * This is the first payload field. Signer and verifier must build the same field order for
         * a signature to match.
         */
        const val SIGNATURE_VERSION = "v2"

        // Length of a raw Ed25519 public key.
        private const val RAW_PUBLIC_KEY_BYTES = 32

        /** Generate a fresh key pair. */
        fun generate(): DeviceIdentity = DeviceIdentity(Ed25519Provider.generateKeyPair())

        /** Restore an identity from persisted base64 keys, or null if unreadable. */
        fun fromStoredKeys(privateKeyBase64: String, publicKeyBase64: String): DeviceIdentity? =
            runCatching {
                val kp = Ed25519Provider.restoreKeyPair(
                    PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKeyBase64)),
                    X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)),
                )
                DeviceIdentity(kp)
            }.getOrNull()

        /**
         * Load the persisted identity, or generate one and persist it.
         */
        fun loadOrCreate(store: DeviceKeyStore): DeviceIdentity {
            // Any failure while loading, whether from the store or from unreadable keys, falls
            // through to generating a new keypair. That gives a new deviceId.
            val existing = runCatching {
                val priv = store.loadDevicePrivateKey()
                val pub = store.loadDevicePublicKey()
                // Only a complete pair is restored. If either key is missing, the identity is
                // treated as absent.
                if (priv != null && pub != null) fromStoredKeys(priv, pub) else null
            }.getOrNull()
            if (existing != null) return existing
            // Any key generation failure is mapped to DeviceIdentityUnavailable.
            val fresh = try {
                generate()
            } catch (t: Throwable) {
                throw DeviceIdentityUnavailable("Geräte-Identität konnte nicht erzeugt werden.", t)
            }
            // Persisting is best-effort; a failure still returns the fresh identity.
            runCatching {
                // If saving fails, the error is dropped. The next loadOrCreate then generates yet
                // another deviceId.
                store.saveDeviceKeys(fresh.privateKeyBase64(), fresh.publicKeySpkiBase64())
            }
            return fresh
        }

        /** Raw 32-byte key from a raw-or-SPKI-DER encoded Ed25519 public key. */
        fun rawEd25519PublicKey(encoded: ByteArray): ByteArray = when {
            encoded.size == RAW_PUBLIC_KEY_BYTES -> encoded
            // An Ed25519 SPKI DER is 44 bytes: a 12-byte header followed by the key. Taking the
            // last 32 bytes strips the header.
            encoded.size > RAW_PUBLIC_KEY_BYTES ->
                encoded.copyOfRange(encoded.size - RAW_PUBLIC_KEY_BYTES, encoded.size)
            else -> throw IllegalArgumentException(
                "Ed25519 public key must be at least $RAW_PUBLIC_KEY_BYTES bytes, got ${encoded.size}",
            )
        }

        /**
         * EdDSAPublicKey exposes the raw bytes directly. Other key types go through their encoded
         * form instead.
         */
        private fun rawPublicKeyOf(key: PublicKey): ByteArray = when (key) {
            is EdDSAPublicKey -> key.abyte
            else -> rawEd25519PublicKey(key.encoded)
        }

        /**
         * "%02x" renders a negative byte as its unsigned value, so 0xFF becomes "ff". Each byte
         * yields exactly two characters.
         */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Verify an Ed25519 [signatureBase64] against [payload]'s UTF-8 bytes
         * under [publicKeyBase64]; false on any failure.
         */
        fun verify(publicKeyBase64: String, payload: String, signatureBase64: String): Boolean =
            runCatching {
                // Bad base64 and provider exceptions give false instead of throwing.
                Ed25519Provider.verify(
                    Base64.getDecoder().decode(publicKeyBase64),
                    payload.toByteArray(Charsets.UTF_8),
                    Base64.getDecoder().decode(signatureBase64),
                )
            }.getOrDefault(false)
    }
}
