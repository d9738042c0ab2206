/*
 * Reports a server check: reachability, HTTPS support, detected type, status code, final URL and a
 * message.
 */
package com.misano.app.data.model

data class ServerProbeResult(
    val reachable: Boolean,
    val supportsHttps: Boolean,
    val detectedType: String,
    val httpStatus: Int,
    val effectiveUrl: String,
    val detailMessage: String
)
