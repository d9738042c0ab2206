/*
 * Ranks each entry by the first primary target with the same network and a null or equal channel
 * number, with lower indexes first.
 */
package com.misano.app.data.model

class MatchWithinPoolPrimaryTarget(
    private val primaryTargets: List<ParsedBroadcaster>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int {
        // A target without a channel number matches any channel of its network.
        val aRank = primaryTargets.indexOfFirst {
            // Because the first match wins, a broad target listed first shadows later numbered
            // ones for that network: with [N any, N 5], channel 5 ranks 0.
            it.network == a.third.network &&
                (it.channelNumber == null || it.channelNumber == a.third.channelNumber)
        }.takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bRank = primaryTargets.indexOfFirst {
            it.network == b.third.network &&
                (it.channelNumber == null || it.channelNumber == b.third.channelNumber)
        }.takeIf { it >= 0 } ?: Int.MAX_VALUE
        // Entries that match no target both get Int.MAX_VALUE and compare equal.
        return aRank.compareTo(bRank)
    }
}
