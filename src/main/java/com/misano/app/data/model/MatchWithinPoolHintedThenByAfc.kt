/*
 * Refines a wrapped comparator: when it reports a tie, AFC broadcasters come before the others.
 */
package com.misano.app.data.model

class MatchWithinPoolHintedThenByAfc(
    private val previousComparator: Comparator<Triple<LiveChannel, String, ParsedBroadcaster>>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int {
        val poolCompare = previousComparator.compare(a, b)
        // AFC maps to 0 and non-AFC to 1, so this key decides only the pairs that the wrapped
        // comparator left equal.
        return if (poolCompare != 0) poolCompare else compareValues(if (a.third.isAfc) 0 else 1, if (b.third.isAfc) 0 else 1)
    }
}
