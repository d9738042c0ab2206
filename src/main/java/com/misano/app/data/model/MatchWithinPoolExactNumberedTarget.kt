/*
 * Ranks each entry by the first target whose network, AFC flag and channel number all equal the
 * broadcaster's, with lower indexes first.
 */
package com.misano.app.data.model

class MatchWithinPoolExactNumberedTarget(
    private val exactNumberedTargets: List<ParsedBroadcaster>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int {
        // Broadcasters without an exact target match sort last.
        val aRank = exactNumberedTargets.indexOfFirst {
            // The equality is exact, so a null channel number matches only a target whose number
            // is also null.
            it.network == a.third.network && it.isAfc == a.third.isAfc && it.channelNumber == a.third.channelNumber
        }.takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bRank = exactNumberedTargets.indexOfFirst {
            it.network == b.third.network && it.isAfc == b.third.isAfc && it.channelNumber == b.third.channelNumber
        }.takeIf { it >= 0 } ?: Int.MAX_VALUE
        // For example, with targets [A ch1, A ch2], an A ch2 entry ranks 1 and sorts before any
        // unmatched entry.
        return aRank.compareTo(bRank)
    }
}
