/*
 * Seven pairing results: success, pending approval, and five distinct failure kinds.
 */
package ai.openclaw.companion.network

enum class PairingOutcome {
  Paired, AwaitingApproval, InvalidCode, ExpiredOrInvalidToken, IdentityUnavailable, ConnectionFailed, Rejected,
}
