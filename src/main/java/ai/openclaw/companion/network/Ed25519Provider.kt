package ai.openclaw.companion.network

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

/**
 * Single entry point for all Ed25519 key work in the companion.
 *
 * The **platform** Ed25519 provider is used whenever it is present and no fallback
 * has been forced; otherwise the bundled i2p EdDSA library is used.
 *
 * All code that needs a keypair — generation, restoring stored keys, signing or
 * verification — goes through this object so the provider choice is made in one place.
 */
object Ed25519Provider {

    private const val PLATFORM_KEY_ALGORITHM = "Ed25519"
    private const val PLATFORM_SIGNATURE = "Ed25519"

    /**
     * Volatile so a call to forceFallback on one thread is seen by later calls on others; every
     * operation reads it afresh.
     */
    @Volatile private var forcedFallback = false

    private val i2pCurve: EdDSANamedCurveSpec by lazy {
        EdDSANamedCurveTable.getByName(PLATFORM_KEY_ALGORITHM)
    }

    /**
     * 12-byte DER header of an X.509 SubjectPublicKeyInfo for Ed25519. Prepended to a 32-byte raw
     * key it gives a 44-byte encoding: 2 header bytes plus 0x2a (42) content bytes.
     */
    private val SPKI_ED25519_PREFIX = byteArrayOf(
        0x30, 0x2a,                   // Sequence, length 42
        0x30, 0x05,                   // Sequence, length 5
        0x06, 0x03, 0x2b, 0x65, 0x70, // OID 1.3.101.112 (Ed25519)
        0x03, 0x21, 0x00              // BitString, length 33, no unused bits
    )

    fun forceFallback() {
        forcedFallback = true
    }

    fun reset() {
        forcedFallback = false
    }

    fun usesPlatformProvider(): Boolean = !forcedFallback && platformAvailable

    /**
     * Probed once per process. A lookup that throws counts as unavailable, not as an error.
     */
    private val platformAvailable: Boolean by lazy {
        try { KeyPairGenerator.getInstance(PLATFORM_KEY_ALGORITHM) != null } catch (_: Throwable) { false }
    }

    // ── Keys ──

    fun generateKeyPair(): KeyPair {
        if (!forcedFallback && platformAvailable) {
            return try {
                KeyPairGenerator.getInstance(PLATFORM_KEY_ALGORITHM).generateKeyPair()
            } catch (_: Throwable) {
                generateWithI2p()
            }
        }
        return generateWithI2p()
    }

    /** Fallback generation with the bundled i2p library. */
    private fun generateWithI2p(): KeyPair = net.i2p.crypto.eddsa.KeyPairGenerator().generateKeyPair()

    fun restoreKeyPair(privateSpec: PKCS8EncodedKeySpec, publicSpec: X509EncodedKeySpec): KeyPair {
        var platformFailure: Exception? = null
        if (!forcedFallback && platformAvailable) {
            try {
                return KeyPair(
                    KeyFactory.getInstance(PLATFORM_KEY_ALGORITHM).generatePublic(publicSpec),
                    KeyFactory.getInstance(PLATFORM_KEY_ALGORITHM).generatePrivate(privateSpec)
                )
            } catch (e: Exception) {
                platformFailure = e
            }
        }
        // When both providers fail, the platform error is attached as suppressed so neither cause
        // is lost.
        return runCatching { KeyPair(EdDSAPublicKey(publicSpec), EdDSAPrivateKey(privateSpec)) }
            .fold(onSuccess = { it }, onFailure = { error ->
                throw (platformFailure
                    ?.let { NoSuchAlgorithmException("No Ed25519 provider could read the stored key: ${error.message}").apply { addSuppressed(it) } }
                    ?: NoSuchAlgorithmException(error.message).apply { addSuppressed(error) })
            })
    }

    // ── Signing ──

    fun sign(privateKey: PrivateKey, data: ByteArray): ByteArray {
        // An i2p key goes straight to the i2p engine and skips the platform attempt.
        if (privateKey is EdDSAPrivateKey) return signWithI2p(privateKey, data)
        if (!forcedFallback && platformAvailable) {
            val platform = runCatching {
                Signature.getInstance(PLATFORM_SIGNATURE).apply {
                    initSign(privateKey); update(data)
                }.sign()
            }
            if (platform.isSuccess) return platform.getOrThrow()
        }
        // Reached when the platform is unavailable, forced off, or threw while signing. The key's
        // PKCS#8 encoding is re-read as an i2p key.
        return signWithI2p(EdDSAPrivateKey(PKCS8EncodedKeySpec(privateKey.encoded)), data)
    }

    private fun signWithI2p(privateKey: EdDSAPrivateKey, data: ByteArray): ByteArray {
        // Ed25519 is defined over SHA-512, so the engine needs this digest.
        val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        engine.initSign(privateKey)
        engine.update(data)
        return engine.sign()
    }

    // ── Verification ──

    fun verify(rawPublicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean {
        val i2pKey = EdDSAPublicKey(EdDSAPublicKeySpec(rawPublicKey, i2pCurve))

        val i2pResult = runCatching {
            EdDSAEngine(MessageDigest.getInstance("SHA-512")).run {
                initVerify(i2pKey)
                update(data)
                verify(signature)
            }
        }
        // A completed i2p check is final, even when it returns false. The platform is only
        // consulted when i2p threw.
        if (i2pResult.isSuccess) return i2pResult.getOrThrow()

        if (forcedFallback || !platformAvailable) return false
        // The i2p check threw, so fall back to the platform provider.
        // A throw there still means no valid signature.
        return runCatching {
            val platformKey = KeyFactory.getInstance(PLATFORM_KEY_ALGORITHM).generatePublic(
                X509EncodedKeySpec(SPKI_ED25519_PREFIX + rawPublicKey)
            )
            Signature.getInstance(PLATFORM_SIGNATURE).apply {
                initVerify(platformKey)
                update(data)
            }.verify(signature)
        }.getOrDefault(false)
    }
}
