/*
 * Refines a wrapped comparator: when it reports a tie, entries fall back to case-insensitive
 * ordering by live channel name.
 */
package com.misano.app.data.model

import java.util.Locale

class MatchWithinPoolArabLeagueThenByName(
    private val previousComparator: Comparator<Triple<LiveChannel, String, ParsedBroadcaster>>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int {
        val poolCompare = previousComparator.compare(a, b)
        // Both names are lowercased with Locale.US, so "Beta" and "beta" compare equal and "alpha"
        // sorts before "Beta" on any device.
        return if (poolCompare != 0) poolCompare else compareValues(a.first.name.lowercase(Locale.US), b.first.name.lowercase(Locale.US))
    }
}
