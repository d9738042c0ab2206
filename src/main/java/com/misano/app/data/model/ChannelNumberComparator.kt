/*
 * Extends an earlier comparator so that its ties are ordered by the broadcaster's channel number,
 * lowest first.
 */
package com.misano.app.data.model

class ChannelNumberComparator(
    private val previousComparator: Comparator<Triple<LiveChannel, String, ParsedBroadcaster>>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(
        a: Triple<LiveChannel, String, ParsedBroadcaster>,
        b: Triple<LiveChannel, String, ParsedBroadcaster>
    ): Int {
        val previousCompare = this.previousComparator.compare(a, b)
        // A null channel number counts as 0, so unnumbered entries sort ahead of any positive
        // number.
        return previousCompare.takeIf { it != 0 } ?: compareValues(a.third.channelNumber ?: 0, b.third.channelNumber ?: 0)
    }
}
