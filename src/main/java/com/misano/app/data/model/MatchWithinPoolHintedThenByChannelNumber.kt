/*
 * Refines a wrapped comparator: when it reports a tie, entries sort by ascending broadcaster
 * channel number.
 */
package com.misano.app.data.model

class MatchWithinPoolHintedThenByChannelNumber(
    private val previousComparator: Comparator<Triple<LiveChannel, String, ParsedBroadcaster>>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int {
        val poolCompare = previousComparator.compare(a, b)
        // A null channel number is treated as 0, so a broadcaster with no number sorts before
        // channel 1.
        return if (poolCompare != 0) poolCompare else compareValues(a.third.channelNumber ?: 0, b.third.channelNumber ?: 0)
    }
}
