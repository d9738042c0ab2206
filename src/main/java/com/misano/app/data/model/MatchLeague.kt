/*
 * Lists the football competitions the app handles, each with an id, Arabic and English names, an
 * Arab flag, a 365Scores id and an optional ESPN slug. On first use, the companion builds two maps
 * from the entries: one maps a 365Scores competition id back to its entry, and the other gives
 * each league id a rank by declaration order.
 */
package com.misano.app.data.model

enum class MatchLeague(
    val id: String,
    val arabicName: String,
    val englishName: String,
    val isArab: Boolean,
    val scores365Id: Int,
    val espnSlug: String?
) {
    LA_LIGA("esp.1", "الدوري الإسباني", "La Liga", false, 11, "esp.1"),
    PREMIER_LEAGUE("eng.1", "الدوري الإنجليزي", "Premier League", false, 7, "eng.1"),
    SERIE_A("ita.1", "الدوري الإيطالي", "Serie A", false, 17, "ita.1"),
    BUNDESLIGA("ger.1", "الدوري الألماني", "Bundesliga", false, 25, "ger.1"),
    LIGUE_1("fra.1", "الدوري الفرنسي", "Ligue 1", false, 35, "fra.1"),
    UEFA_CHAMPIONS_LEAGUE("uefa.champions", "دوري أبطال أوروبا", "UEFA Champions League", false, 572, "uefa.champions"),
    UEFA_EUROPA_LEAGUE("uefa.europa", "الدوري الأوروبي", "UEFA Europa League", false, 573, "uefa.europa"),
    UEFA_CONFERENCE_LEAGUE("uefa.europa.conf", "دوري المؤتمر الأوروبي", "UEFA Conference League", false, 7685, "uefa.europa.conf"),
    TURKISH_SUPER_LIG("tur.1", "الدوري التركي", "Turkish Süper Lig", false, 78, "tur.1"),
    SAUDI_PRO("ksa.1", "الدوري السعودي", "Saudi Pro League", true, 649, "ksa.1"),
    IRAQ_STARS("irq.1", "الدوري العراقي", "Iraq Stars League", true, 6822, null),
    QATAR_STARS("qat.1", "الدوري القطري", "Qatar Stars League", true, 408, null),
    AFC_CHAMPIONS_ELITE("afc.champions", "دوري أبطال آسيا للنخبة", "AFC Champions League Elite", true, 623, "afc.champions"),
    ARABIAN_GULF_CUP("gulf.cup", "كأس الخليج", "Arabian Gulf Cup", true, 5452, null);

    companion object {
        // Lookup maps built once from the entries; priority is the declaration order.
        private val by365Id: Map<Int, MatchLeague> = entries.associateBy { it.scores365Id }
        private val priorityById: Map<String, Int> =
            entries.withIndex().associate { it.value.id to it.index }

        /**
         * Returns null for any competition id not in the table. Each scores365Id is distinct, so
         * associateBy drops no entry.
         */
        fun from365ScoresId(competitionId: Int): MatchLeague? = by365Id[competitionId]

        /**
         * Unknown ids get Int.MAX_VALUE and so rank after every listed league; for example,
         * "esp.1" gives 0 and "eng.1" gives 1.
         */
        fun priorityForId(leagueId: String): Int = priorityById[leagueId] ?: Int.MAX_VALUE
    }
}
