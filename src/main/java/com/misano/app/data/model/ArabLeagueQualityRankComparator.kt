/*
 * Wraps an earlier comparator of channel, name and broadcaster triples and falls back to
 * TowerSdFilter.qualityRank only when that comparator returns zero, so the earlier ordering always
 * takes precedence.
 */
package com.misano.app.data.model

// Ties left by the Arab-league sort in TowerSdFilter.matchWithinPool are broken by quality rank,
// highest first.
class ArabLeagueQualityRankComparator(
    private val previousComparator: Comparator<Triple<LiveChannel, String, ParsedBroadcaster>>,
    private val isTowerSd: Boolean
) : Comparator<Triple<LiveChannel, String, ParsedBroadcaster>> {
    override fun compare(
        a: Triple<LiveChannel, String, ParsedBroadcaster>,
        b: Triple<LiveChannel, String, ParsedBroadcaster>
    ): Int {
        val previousCompare = this.previousComparator.compare(a, b)
        // b's rank comes first so higher ranks sort earlier: a at 3 and b at 1 gives
        // compareValues(1, 3), which is negative, so a comes before b.
        return previousCompare.takeIf { it != 0 } ?: compareValues(
            TowerSdFilter.qualityRank(b.first.name, b.second, this.isTowerSd),
            TowerSdFilter.qualityRank(a.first.name, a.second, this.isTowerSd)
        )
    }
}
