/*
 * Loads, saves, lists and clears stored credentials by gateway URL, alongside device key storage.
 */
package ai.openclaw.companion.network

interface CredentialStore : DeviceKeyStore {
    fun load(gatewayUrl: String): StoredCredentials?
    fun save(credentials: StoredCredentials)
    fun clear(gatewayUrl: String)
    fun list(): List<StoredCredentials>
    /**
     * Does nothing unless an implementation overrides it.
     */
    fun clearDeviceKeys() {}
}
