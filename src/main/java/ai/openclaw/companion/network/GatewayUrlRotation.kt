package ai.openclaw.companion.network

/**
 * Round-robin selection over the known gateway URLs. URLs are trimmed once up front;
 * blank ones, duplicates and those [allow] rejects are dropped.
 */
class GatewayUrlRotation(
  knownUrls: List<String>,
  private val allow: (String) -> Boolean = { url ->
    url.startsWith("wss://", ignoreCase = true) || SetupCode.isCleartextAllowed(url)
  },
) {
  private val urls = knownUrls.map(String::trim).filter(String::isNotBlank).filter(allow).distinct()
  private var index = 0

  /** True when no usable URL is known. */
  val isEmpty get() = urls.isEmpty()

  /** The next attempt's endpoint, or null when no usable URL is known. */
  fun next(): String? {
    if (urls.isEmpty()) return null
    // Modulo wraps the index: with two URLs, calls yield first, second, then first again.
    val nextUrl = urls[index % urls.size]
    index += 1
    return nextUrl
  }
}
