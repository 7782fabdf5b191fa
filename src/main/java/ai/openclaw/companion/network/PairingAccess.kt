/*
 * Names the four access levels a pairing can carry, including Unknown.
 */
package ai.openclaw.companion.network

enum class PairingAccess { Full, Limited, Node, Unknown }
