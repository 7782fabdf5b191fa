/*
 * Keeps gateway credentials and a device key pair in encrypted shared preferences, which are
 * opened lazily on first use. All gateway credentials are stored as one JSON list under a single
 * key. Each save or clear therefore reads the whole list, edits it by gatewayUrl and writes it
 * back. Every overriding method is synchronized on this instance, the same lock the lazy opener
 * takes, so these read-modify-write steps do not interleave within one instance. When the store
 * cannot be opened, reads return null or an empty list and writes are skipped, and failures are
 * logged instead of thrown.
 */
package ai.openclaw.companion.network

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SecureCredentialStore(context: Context) : CredentialStore {
  private val appContext = context.applicationContext
  private val gson = Gson()

  /**
   * Set only after the second open attempt fails; while it is set, openEncryptedPrefs returns null
   * at once.
   */
  @Volatile
  private var degraded = false

  /**
   * Opened once, on first use; a null result stays cached, so a store that failed to open remains
   * unavailable for this instance's lifetime. It locks this instance, like the synchronized
   * methods that read it, so both take the one lock.
   */
  private val prefs: SharedPreferences? by lazy(this) {
    openEncryptedPrefs()
  }

  // Opens the encrypted store, recreating it once if unreadable; stays unavailable when that fails too.
  private fun openEncryptedPrefs(): SharedPreferences? = synchronized(this) {
    if (degraded) return null
    val first = runCatching { createEncryptedPrefs() }
    first.getOrNull()
      ?.let { return it }

    Log.w(TAG, "Encrypted credential store could not be opened; recreating", first.exceptionOrNull())
    // Deleting the file drops whatever it held, so the retry starts from an empty store; a failed
    // deletion is ignored and the retry still runs.
    runCatching { appContext.deleteSharedPreferences(FILE_NAME) }
    val second = runCatching { createEncryptedPrefs() }
    second.getOrNull()
      ?.let { return it }

    Log.w(TAG, "Encrypted credential store unavailable; running read-only", second.exceptionOrNull())
    degraded = true
    return null
  }

  private fun createEncryptedPrefs(): SharedPreferences {
    val masterKey = MasterKey.Builder(appContext)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()

    return EncryptedSharedPreferences.create(
      appContext,
      FILE_NAME,
      masterKey,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )
  }

  /**
   * True when the store could not be opened; reading it triggers the lazy open if that has not
   * happened yet.
   */
  val isDegraded: Boolean
    get() = prefs == null

  @Synchronized
  override fun save(credentials: StoredCredentials) {
    // Any entry with the same gatewayUrl is removed before the new one is appended, so each URL
    // appears at most once and the newest entry is last; e.g. [a, b] saving a new b gives [a, b'],
    // and then saving c gives [a, b', c].
    val updated = readAll()
      .filterNot { it.gatewayUrl == credentials.gatewayUrl }
      .plus(credentials)
    // Checked after readAll, which already yields an empty list without a store, so nothing is
    // written when the store is unavailable.
    prefs ?: return
    // apply() updates the in-memory values at once and writes to disk in the background, so a
    // following readAll already sees the change.
    runCatching { prefs?.edit()?.putString(KEY_GATEWAYS, gson.toJson(updated))?.apply() }
      .onFailure { Log.w(TAG, "Gateway credentials could not be stored", it) }
  }

  /**
   * Matches the URL exactly, so URLs differing only in case or a trailing slash are separate
   * entries; returns null when absent or when the store is unavailable.
   */
  @Synchronized
  override fun load(gatewayUrl: String): StoredCredentials? =
    readAll().firstOrNull { it.gatewayUrl == gatewayUrl }

  @Synchronized
  override fun list(): List<StoredCredentials> = readAll()

  @Synchronized
  override fun clear(gatewayUrl: String) {
    // Clearing a URL that is not stored writes the list back unchanged.
    val updated = readAll().filterNot { it.gatewayUrl == gatewayUrl }
    prefs ?: return
    runCatching { prefs?.edit()?.putString(KEY_GATEWAYS, gson.toJson(updated))?.apply() }
      .onFailure { Log.w(TAG, "Gateway credentials could not be cleared", it) }
  }

  /**
   * Returns null when no key is saved, when the read fails and when the store is unavailable
   * alike, so callers cannot tell these cases apart.
   */
  @Synchronized
  override fun loadDevicePrivateKey(): String? =
    runCatching { prefs?.getString(KEY_DEVICE_PRIVATE_KEY, null) }
      .onFailure { Log.w(TAG, "Device key could not be read", it) }
      .getOrNull()

  @Synchronized
  override fun loadDevicePublicKey(): String? =
    runCatching { prefs?.getString(KEY_DEVICE_PUBLIC_KEY, null) }
      .onFailure { Log.w(TAG, "Device key could not be read", it) }
      .getOrNull()

  @Synchronized
  override fun saveDeviceKeys(privateKeyBase64: String, publicKeyBase64: String) {
    // Both keys go into one edit so they are applied together.
    prefs ?: return
    runCatching {
      prefs?.edit()
        ?.putString(KEY_DEVICE_PRIVATE_KEY, privateKeyBase64)
        ?.putString(KEY_DEVICE_PUBLIC_KEY, publicKeyBase64)
        ?.apply()
    }.onFailure { Log.w(TAG, "Device keys could not be stored", it) }
  }

  @Synchronized
  override fun clearDeviceKeys() {
    prefs ?: return
    runCatching {
      prefs?.edit()
        ?.remove(KEY_DEVICE_PRIVATE_KEY)
        ?.remove(KEY_DEVICE_PUBLIC_KEY)
        ?.apply()
    }.onFailure { Log.w(TAG, "Device keys could not be cleared", it) }
  }

  /**
   * Any failure to read or parse yields an empty list; Gson can return null for JSON holding no
   * value, which the elvis turns into an empty list too.
   */
  private fun readAll(): List<StoredCredentials> {
    val raw = runCatching { prefs?.getString(KEY_GATEWAYS, null) }
      .onFailure { Log.w(TAG, "Gateway credentials could not be read", it) }
      .getOrNull()
      ?: return emptyList()
    return runCatching {
      gson.fromJson<List<StoredCredentials>>(raw, CREDENTIALS_TYPE) ?: emptyList()
    }.getOrDefault(emptyList())
  }

  companion object {
    private const val TAG = "SecureCredentialStore"
    private const val FILE_NAME = "openclaw_companion_credentials"
    private const val KEY_GATEWAYS = "gateways"
    private val KEY_DEVICE_PRIVATE_KEY = "device_private_key"
    private val KEY_DEVICE_PUBLIC_KEY = "device_public_key"
    /**
     * The TypeToken keeps the generic element type so Gson builds StoredCredentials objects rather
     * than maps.
     */
    private val CREDENTIALS_TYPE = object : TypeToken<List<StoredCredentials>>() {}.type
  }
}
