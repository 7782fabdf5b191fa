package ai.openclaw.companion.voice

import ai.openclaw.companion.network.GatewayClient
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.withTimeoutOrNull

// Lesen/Schreiben der Wake-Trigger ueber die Voice-Wake-Gateway-RPCs.
//
// Zum Lesen wird eine kurze Kandidatenliste in Prioritaetsreihenfolge probiert;
// die erste Methode, deren Antwort sich als Trigger parsen laesst, gewinnt.
// Schlaegt alles fehl (Fehler oder Timeout), liefern die Aufrufe null.
object VoiceWakeReader {
    const val TIMEOUT_MS: Long = 5_000L

    // Kandidaten-Methoden fuer das Lesen. Reihenfolge = Prioritaet.
    val METHODS = listOf("voicewake.get", "voicewake.triggers.get", "voicewake.list")

    @Volatile
    var last: WakeTriggers = WakeTriggers.FALLBACK
        private set

    // Liest die Trigger vom Gateway. Liefert null, wenn der Client nicht verbunden
    // ist oder keine der Kandidaten-Methoden antwortet. Aktualisiert den Cache bei Erfolg.
    suspend fun fetch(client: GatewayClient?): WakeTriggers? {
        if (client == null || !client.isConnected) return null
        for (method in METHODS) {
            // withTimeoutOrNull bounds each attempt even if sendRpc overruns its own timeout. A
            // timeout or exception gives a null payload, which moves on to the next method instead
            // of ending the lookup.
            val payload = withTimeoutOrNull(TIMEOUT_MS) {
                runCatching { client.sendRpc(method, JsonObject(), timeoutMs = TIMEOUT_MS) }.getOrNull()
            }
            val parsed = WakeTriggers.parse(payload)
            if (parsed != null) {
                // Only a successful parse replaces the cache; failed lookups keep the previous
                // value, initially FALLBACK.
                last = parsed
                return parsed
            }
        }
        return null
    }

    // Ersetzt die Trigger. Liefert die vom Gateway bestaetigte Trigger-Liste
    // (sie wird direkt in den Cache uebernommen) oder null, wenn der RPC scheitert.
    suspend fun set(client: GatewayClient?, phrases: List<String>): WakeTriggers? {
        if (client == null || !client.isConnected) return null
        // Phrases are normalized, blank results dropped and duplicates removed, so an all-blank
        // input returns null without sending a RPC.
        val normalized = phrases.map(WakeTriggers::normalize).filter { it.isNotBlank() }.distinct()
        if (normalized.isEmpty()) return null
        val params = JsonObject().apply {
            val array = JsonArray()
            normalized.forEach { array.add(it) }
            add("triggers", array)
        }
        val payload = withTimeoutOrNull(TIMEOUT_MS) {
            runCatching { client.sendRpc("voicewake.set", params, timeoutMs = TIMEOUT_MS) }.getOrNull()
        } ?: return null
        val parsed = WakeTriggers.parse(payload) ?: return null
        // The cache takes the list the gateway confirmed, not the requested phrases.
        last = parsed
        return parsed
    }
}
