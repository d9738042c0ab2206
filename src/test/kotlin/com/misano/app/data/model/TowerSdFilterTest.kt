package com.misano.app.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The broadcaster rules that the match schedule uses to find the channels carrying a match. */
@RunWith(RobolectricTestRunner::class)
class TowerSdFilterTest {

    @Test
    fun broadcasterLabelsAreParsedWithTheirNetworkAndNumber() {
        val bein = TowerSdFilter.parseArabBroadcaster("beIN Sports 2 HD")
        assertEquals(ArabSportsNetwork.BEIN, bein?.network)
        assertEquals(2, bein?.channelNumber)
        // Arabic-Indic digits count as channel numbers.
        assertEquals(2, TowerSdFilter.parseArabBroadcaster("بي ان سبورت ٢")?.channelNumber)
        // Blank names and non-sports verticals are no broadcasters.
        assertNull(TowerSdFilter.parseArabBroadcaster(" "))
        assertNull(TowerSdFilter.parseArabBroadcaster("beIN Movies 1"))
    }

    @Test
    fun sdTakesPrecedenceOverFibre() {
        assertTrue(TowerSdFilter.isSdLabel("beIN 1 SD"))
        assertFalse(TowerSdFilter.isFiberHighQualityLabel("beIN 1 HD SD"))
        assertFalse(TowerSdFilter.isSdLabel(""))
    }
}
