/*
 * Pairs a network with an optional channel number and two flags that default to false.
 */
package com.misano.app.data.model

data class ParsedBroadcaster(
    val network: ArabSportsNetwork,
    val channelNumber: Int? = null,
    val isExtra: Boolean = false,
    val isAfc: Boolean = false,
)
