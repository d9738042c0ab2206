/*
 * Orders entries by where each broadcaster's network sits in the given list, with earlier
 * positions first.
 */
package com.misano.app.data.model

class MatchWithinPoolAfcEliteNetworkOrder(
    private val afcOrder: List<Any>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int {
        // indexOf matches with equals, and a missing network becomes Int.MAX_VALUE, so every
        // unlisted network sorts after the listed ones and ties with the others.
        val aRank = afcOrder.indexOf(a.third.network).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bRank = afcOrder.indexOf(b.third.network).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return aRank.compareTo(bRank)
    }
}
