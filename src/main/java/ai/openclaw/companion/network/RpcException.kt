/*
 * An IOException that carries an RPC error code and, optionally, the full RpcError.
 */
package ai.openclaw.companion.network

import java.io.IOException

class RpcException(
    val code: String,
    message: String,
    val rpcError: RpcError? = null,
) : IOException(message)
