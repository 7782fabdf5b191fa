/*
 * Carries a role and scopes plus optional device tokens, defaulting to none.
 */
package ai.openclaw.companion.network

data class HelloAuth(
  val role: String,
  val scopes: List<String>,
  val deviceToken: String? = null,
  val deviceTokens: Map<String, String> = emptyMap(),
  val deviceTokenScopes: Map<String, List<String>> = emptyMap(),
)
