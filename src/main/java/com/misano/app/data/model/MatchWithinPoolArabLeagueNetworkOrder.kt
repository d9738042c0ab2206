/*
 * Orders entries by where each broadcaster's network sits in the given network list, with earlier
 * positions first.
 */
package com.misano.app.data.model

class MatchWithinPoolArabLeagueNetworkOrder(
    private val networkOrder: List<Any>
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(a: Triple<LiveChannel, String, ParsedBroadcaster>, b: Triple<LiveChannel, String, ParsedBroadcaster>): Int {
        // Networks missing from the list get Int.MAX_VALUE, so they sort after every listed
        // network and tie with one another.
        val aRank = networkOrder.indexOf(a.third.network).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bRank = networkOrder.indexOf(b.third.network).takeIf { it >= 0 } ?: Int.MAX_VALUE
        return aRank.compareTo(bRank)
    }
}
