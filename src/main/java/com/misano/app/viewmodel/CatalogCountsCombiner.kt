/*
 * Packs the live, movie and series counts into one Triple, in that order.
 */
package com.misano.app.viewmodel

private class CatalogCountsCombiner {
    suspend operator fun invoke(liveCount: Int, movieCount: Int, seriesCount: Int): Triple<Int, Int, Int> =
        Triple(liveCount, movieCount, seriesCount)
}
