package com.misano.app.data.remote

/** One download mirror of the speed test: the file to stream and the provider name shown for it. */
internal data class HttpSpeedProbe(
    val url: String,
    val label: String,
)
