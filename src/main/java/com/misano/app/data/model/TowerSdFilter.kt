/*
 * Classifies IPTV channel and category labels by quality tier (SD for Tower devices versus high
 * quality), excludes non-sports and foreign feeds, and parses the remaining names into an
 * ArabSportsNetwork with channel number, extra flag and AFC flag. findMatchChannels is the main
 * path: it maps category ids to names, parses every channel with parseArabBroadcaster, splits the
 * parsed channels into a pool by tier using isSdChannel, and hands the pool to matchWithinPool.
 * matchWithinPool compares the pool against broadcaster labels parsed from the fixture and then
 * against per-league defaults, and ranks the hits with qualityRank. The object keeps only
 * read-only regexes and keyword lists, so no call order is required between its functions.
 */
package com.misano.app.data.model

import java.util.Locale
import kotlin.text.RegexOption

/**
 * Filters IPTV categories/channels down to SD streams for Tower devices and
 * matches Arab sports broadcasters (beIN, قناة الكأس, أبوظبي الرياضية, ssc,
 * ثمانية, قناة العراقية الرياضية, الرابعة, ON Time, دبي الرياضية) to fixtures.
 */
object TowerSdFilter {
    /**
     * Matched as plain substrings against the trimmed but not lower-cased label in isSdLabel, so a
     * keyword counts anywhere in the text, even inside a longer word.
     */
    private val arabicSdKeywords = listOf(
        "أبراج", "ابراج", "الأبراج", "الابراج",
        "ضعيف", "منخفض", "نت ضعيف", "جودة منخفضة", "اقتصادي",
    )

    /**
     * A token counts only when it is bounded by the start, the end, or a character outside a-z0-9;
     * with IGNORE_CASE, upper-case letters also count as letters. So "beIN 1 SD+" and "x|480p"
     * match but "ssd" does not, and Arabic letters or punctuation act as boundaries.
     */
    private val tokenSdRegex = Regex(
        """(^|[^a-z0-9])(sd\+?|low|lq|360p?|480p?|240p?|lite|mobile|abraj|tower)([^a-z0-9]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Checked in isFiberHighQualityLabel only after the label has failed the SD test, so these
     * words never override an SD tag.
     */
    private val arabicFiberKeywords = listOf(
        "كيبل", "ضوئي", "فائق", "عالية", "جودة عالية",
    )

    /**
     * Uses the same boundary rule as tokenSdRegex. Plain "hd" and "720" are included, so an
     * ordinary HD label counts as high quality and is excluded from the Tower fallback pool in
     * findMatchChannels.
     */
    private val tokenFiberRegex = Regex(
        """(^|[^a-z0-9])(4k|uhd|fhd|1080p?|hevc|h265|raw|vip|hd|720p?)([^a-z0-9]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Exclude non-sports verticals (movies, news, kids, music, etc.).
     */
    private val nonSportsEnRegex = Regex(
        """(^|[^a-z0-9])(box\s*office|boxoffice|movies?|series|dramas?|cinemas?|kids?|cartoons?|news|entertainment|ent|gourmet|junior|baraem|jeem|fatafeat|music|songs?|documentary|docu|quran|islamic|cooking|lifestyle|comedy|horror|anime|thriller|romance|family|aflam|mosalsalat|vod|hollywood|bollywood)([^a-z0-9]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Substring-checked against both the channel name and the category name in isNonSportsChannel;
     * one hit in either part excludes the channel.
     */
    private val nonSportsArKeywords = listOf(
        "بوكس أوفيس", "بوكس اوفيس",
        "أفلام", "افلام", "الأفلام", "الافلام",
        "مسلسلات", "المسلسلات", "دراما", "سينما", "السينما",
        "أطفال", "اطفال", "الأطفال", "الاطفال",
        "كرتون", "براعم", "جيم",
        "أخبار", "اخبار", "الأخبار", "الاخبار",
        "الإخبارية", "الاخبارية",
        "ترفيه", "الترفيه", "ترفيهية", "منوعات",
        "أغاني", "اغاني", "موسيقى", "موسيقي",
        "وثائقية", "وثائقي", "قرآن", "قران",
        "إسلامية", "اسلامية", "دينية",
        "طبخ", "فتافيت", "كوميديا", "رعب",
    )

    /**
     * Foreign non-Arab sports feeds (French, Turkish, English, etc.).
     */
    private val foreignNetworkRegex = Regex(
        """(^|[^a-z0-9])(eleven|dazn|sky\s*sport|bt\s*sport|tnt\s*sport|espn|fox\s*sport|supersport|canal\+|movistar|polsat|nova\s*sport|viaplay|ziggo|setanta|astro|optus|tudn|eurosport|arena\s*sport|cosmote|cytavision|tivibu|rmc|peacock|paramount|fubo|tsn|rds|sport\s*tv|sportklub|digisport|premier\s*sport|s\s*sport|laliga\s*tv|m\+|french|france|turkey|turkiye|turkish|spain|spanish|poland|polish|germany|german|italy|italian|portugal|portuguese|english|usa|brasil|brazil|latino|nederland|dutch|greek|greece|albania|romania|sweden|norway|denmark|russia|russian|india|hindi)([^a-z0-9]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Unlike the letter-boundary regexes, a tag here must sit between the start or end and
     * whitespace, pipe, brackets, parentheses, hyphen, slash or colon. So "FR| x" and "[TR]"
     * match, but "free" does not, because the letter after "fr" is not a delimiter.
     */
    private val foreignCountryTagRegex = Regex(
        """(^|[\s|\[\(\-/:])(fr|tr|es|it|de|pt|pl|nl|uk|us|usa|br|ro|gr|alb|se|no|dk|ru|in|au|ca|mx|en|eng)([\s|\]\)\-/:]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /** Strip quality/tier tokens to isolate the channel number. */
    private val qualityStripRegex = Regex(
        """(4k|uhd|fhd|full\s*hd|hd|sd\+?|low|lq|hevc|h265|h264|1080p?|720p?|480p?|360p?|240p?|50fps|60fps|raw|vip|backup|bkp|server\s*\d+|srv\s*\d+)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Tags marking extra/max feeds rather than the main numbered channel.
     */
    private val extraTagRegex = Regex(
        """(^|[^a-z0-9])(xtra|extra|max|اكسترا|إكسترا|ماكس)([^a-z0-9]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Matched against both the channel name and the category name in parseArabBroadcaster, so an
     * AFC category flags every channel in it as AFC.
     */
    private val afcTagRegex = Regex(
        """(^|[^a-z0-9])(afc|asia|آسيا|اسيا)([^a-z0-9]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /** beIN regional/event feeds that must NOT be mapped to the main match pool. */
    private val genericNonMatchBeinRegex = Regex(
        """(^|[^a-z0-9])(global|nba|tennis|olympic|olympics|connect)([^a-z0-9]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /** Country / language tags marking Arab-region feeds. */
    private val arabRegionTagRegex = Regex(
        """(^|[\s|\[\(\-/:])(ar|ara|arab|arabic|mena|ksa|saudi|iq|iraq|iraqi|qa|qatar|uae|egy|gulf)([\s|\]\)\-/:]|$)""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Arabic keywords are tested on the raw trimmed text, and only then is the lower-cased text
     * run through tokenSdRegex. Example: "beIN Sports 1 SD" lower-cases to "bein sports 1 sd",
     * where the final "sd" is bounded by a space and the end, so the result is true.
     */
    fun isSdLabel(label: String): Boolean {
        val trimmed = label.trim()
        // Blank or whitespace-only labels are never SD, which lets callers pass category names
        // that may be empty.
        if (trimmed.isEmpty()) return false
        if (arabicSdKeywords.any { trimmed.contains(it) }) return true
        // Locale.US keeps lower-casing independent of the device locale, so the Latin tokens
        // compare predictably.
        val normalized = trimmed.lowercase(Locale.US)
        return tokenSdRegex.containsMatchIn(normalized)
    }

    /**
     * Fiber high-quality feed. SD labels return false (handled as SD).
     */
    fun isFiberHighQualityLabel(label: String): Boolean {
        val trimmed = label.trim()
        if (trimmed.isEmpty()) return false
        // The SD check wins: "x 1 HD SD" returns false here because the SD test runs first, so one
        // label is never both SD and fiber.
        if (isSdLabel(trimmed)) return false
        if (arabicFiberKeywords.any { trimmed.contains(it) }) return true
        val normalized = trimmed.lowercase(Locale.US)
        // Example: "bein sports 2 fhd" contains the bounded token "fhd" and returns true, while
        // "bein sports 2" contains no token and returns false.
        return tokenFiberRegex.containsMatchIn(normalized)
    }

    /**
     * A channel is SD when its own name passes isSdLabel or, if a category name is present and not
     * blank, that category passes. A null category leaves the decision to the name alone.
     */
    fun isSdChannel(channel: LiveChannel, categoryName: String?): Boolean {
        if (isSdLabel(channel.name)) return true
        if (!categoryName.isNullOrBlank() && isSdLabel(categoryName)) return true
        return false
    }

    /** @return true when the channel is NOT a sports broadcast (must be excluded). */
    fun isNonSportsChannel(channelName: String, categoryName: String? = null): Boolean {
        // Both parts are trimmed, and a null category becomes empty so it contributes nothing to
        // either check.
        val name = channelName.trim()
        val cat = categoryName.orEmpty().trim()
        // With neither name nor category text there is nothing to exclude, so empty input is
        // treated as sports rather than excluded.
        if (name.isEmpty() && cat.isEmpty()) return false
        // The English regex runs on the un-lowercased text and relies on IGNORE_CASE, so "x MOVIES
        // 1" or a category named "Kids" both exclude the channel.
        if (nonSportsEnRegex.containsMatchIn(name) || nonSportsEnRegex.containsMatchIn(cat)) {
            return true
        }
        return nonSportsArKeywords.any { name.contains(it) || cat.contains(it) }
    }

    /** True when the text explicitly references a sports vertical or sports network. */
    fun hasSportsKeyword(text: String): Boolean {
        // Blank text never counts as sports.
        if (text.isBlank()) return false
        val lower = text.lowercase(Locale.US)
        // These are plain substring checks on the lower-cased text, so "sport" also matches
        // "sports" and any longer word that contains it.
        return listOf("sport", "سبورت", "الرياضية", "الرياضيه", "رياضية", "رياضيه")
            .any { lower.contains(it) }
    }

    /** True for foreign feeds that have no Arabic sports broadcaster context. */
    fun isForeignNonArabChannel(channelName: String, categoryName: String?): Boolean {
        // Name and category are joined with a space so that one regex pass covers both; with a
        // null category, trim removes the trailing space.
        val combined = "$channelName ${categoryName.orEmpty()}".trim()
        if (combined.isEmpty()) return false

        // Always block known foreign networks by name.
        if (foreignNetworkRegex.containsMatchIn(combined)) return true

        // For country-code prefixed feeds (FR|, TR|, US: …) block only when the
        // name carries no Arabic script or Arab region tag, i.e. it would
        // otherwise pass as a generic English sports feed.
        val hasArabicScript = channelName.any { it.code in 0x0600..0x06FF }
        // Only the channel name is scanned for Arabic script (U+0600 to U+06FF), so Arabic text in
        // the category alone does not stop the block. Arab region tags count in either part.
        val hasArabTag = arabRegionTagRegex.containsMatchIn(combined)
        // Example: "FR| x sports 1" has no Arabic script, no Arab tag and the "FR|" tag, so it is
        // blocked. "AR| x sports 1" carries the "AR|" region tag and passes this check.
        if (!hasArabicScript && !hasArabTag && foreignCountryTagRegex.containsMatchIn(combined)) {
            return true
        }
        return false
    }

    fun filterChannels(
        channels: List<LiveChannel>,
        categories: List<CategoryItem>,
    ): List<LiveChannel> {
        // associate keeps the last name when category ids repeat. Channels whose id is missing
        // from the map get a null category and are judged by name only.
        val map = categories.associate { it.categoryId to it.categoryName }
        // Keeps the input order of the channels.
        return channels.filter { isSdChannel(it, map[it.categoryId]) }
    }

    fun filterCategories(
        categories: List<CategoryItem>,
        sdChannels: List<LiveChannel>,
    ): List<CategoryItem> {
        // Ids of the categories that own at least one of the given channels, normally the output
        // of filterChannels.
        val sdCategoryIds = sdChannels.map { it.categoryId }.toSet()
        // A category is kept when its own name is SD-labelled, even if it has no channels, or when
        // it holds an SD channel. The original order is preserved.
        return categories.filter { cat ->
            isSdLabel(cat.categoryName) || cat.categoryId in sdCategoryIds
        }
    }

    /**
     * Returns the broadcaster identity for a channel name, or null when the
     * channel is NOT recognised as an Arab sports broadcaster.
     *
     * Recognised networks:
     * - beIN (بي إن / بين سبورت …)
     * - قناة الكأس (alkass / al kass)
     * - أبوظبي الرياضية (ad sport / starzplay)
     * - ssc
     * - ثمانية (thmanyah)
     * - قناة العراقية الرياضية (iraqia sport)
     * - الرابعة (alrabiaa)
     * - قناة السعودية الرياضية (ksa sports)
     * - ON Time Sports
     * - دبي الرياضية / الشارقة الرياضية
     */
    fun parseArabBroadcaster(rawName: String, categoryName: String? = null): ParsedBroadcaster? {
        // Blank names are never broadcasters, which also covers blank fixture labels.
        if (rawName.isBlank()) return null

        // Reject known non-sports verticals first.
        if (isNonSportsChannel(rawName, categoryName)) {
            return null
        }

        // Reject foreign non-Arab feeds.
        if (isForeignNonArabChannel(rawName, categoryName)) {
            return null
        }

        // Arabic-Indic and extended Arabic-Indic digits become ASCII before matching, so a name
        // carrying U+0662 later yields channel number 2.
        val stripped = normalizeDigits(rawName)

        val lower = stripped.lowercase(Locale.US)
        // The category is normalized the same way, but it is used only for the sports-keyword and
        // AFC checks and never to choose the network.
        val catLower = normalizeDigits(categoryName.orEmpty()).lowercase(Locale.US)

        // Branches are tried top to bottom and the first true condition decides, so a name
        // containing both "bein" and "alkass" is judged only by the first branch. A branch that
        // yields null ends parsing through the elvis return instead of falling through to later
        // branches. The ssc regex is built on each evaluation of that branch.
        val network: ArabSportsNetwork = when {
            // ── beIN ─────────────────────────────────────────────────────────
            lower.contains("bein") ||
            lower.contains("بين سبورت") ||
            lower.contains("بي ان") ||
            lower.contains("بي إن") ->
                if ((!hasSportsKeyword(lower) && !hasSportsKeyword(catLower)) ||
                    genericNonMatchBeinRegex.containsMatchIn(lower)
                ) {
                    // Example: "bein sports nba" is rejected by genericNonMatchBeinRegex, and
                    // "bein 3" under a category with no sports keyword is rejected too. "bein
                    // sports 1", or "bein 1" under a category named "x sports", maps to BEIN.
                    null
                } else {
                    ArabSportsNetwork.BEIN
                }

            // ── ثمانية ───────────────────────────────────────────────────────
            lower.contains("ثمانية") ||
            lower.contains("ثمانيه") ||
            lower.contains("thmanyah") ||
            lower.contains("thamanyah") ||
            lower.contains("thamanya") ||
            lower.contains("thamaniyah") ||
            lower.contains("thmaniyah") ||
            lower.contains("thmania") ->
                ArabSportsNetwork.THMANYAH

            // ── قناة السعودية الرياضية ───────────────────────────────────────
            // "ksa sport", "ksa sports", "saudi sport", "السعودية الرياضية",
            // "السعودية الرياضيه", "الرياضية السعودية", "الرياضيه السعوديه"
            lower.contains("ksa sport") ||
            lower.contains("ksasport") ||
            lower.contains("saudi sport") ||
            lower.contains("الرياضية السعودية") ||
            lower.contains("الرياضيه السعوديه") ||
            lower.contains("الرياضية السعوديه") ||
            lower.contains("الرياضيه السعودية") ||
            lower.contains("السعودية الرياضية") ||
            lower.contains("السعوديه الرياضيه") ||
            lower.contains("السعودية الرياضيه") ||
            lower.contains("السعوديه الرياضية") ||
            lower.contains("السعودية سبورت") ||
            lower.contains("السعوديه سبورت") ->
                ArabSportsNetwork.KSA_SPORTS

            // ── ssc ──────────────────────────────────────────────────────────
            // \bssc\b equivalent: ssc surrounded by non-alnum or string boundary
            Regex("""(^|[^a-z0-9])ssc([^a-z0-9]|$)""", RegexOption.IGNORE_CASE).containsMatchIn(lower) ||
            lower.contains("ssc sport") ||
            lower.contains("ssc extra") ||
            lower.contains("اس اس سي") ||
            lower.contains("إس إس سي") ->
                ArabSportsNetwork.SSC

            // ── قناة الكأس ────────────────────────────────────────────────────
            lower.contains("alkass") ||
            lower.contains("al kass") ||
            lower.contains("al-kass") ||
            lower.contains("alkas") ||
            lower.contains("al kas") ||
            lower.contains("الكأس") ||
            lower.contains("الكاس") ->
                ArabSportsNetwork.ALKASS

            // ── أبوظبي الرياضية ───────────────────────────────────────────────
            lower.contains("ad sport") ||
            lower.contains("adsport") ||
            lower.contains("أبوظبي الرياض") ||
            lower.contains("ابوظبي الرياض") ||
            lower.contains("أبو ظبي الرياض") ||
            lower.contains("ابو ظبي الرياض") ||
            lower.contains("starzplay") ||
            lower.contains("starz play") ||
            // Plain "abu dhabi" counts only together with a sports keyword
            (lower.contains("abu dhabi") || lower.contains("abudhabi")) &&
            (hasSportsKeyword(lower) || hasSportsKeyword(catLower)) ->
                ArabSportsNetwork.AD_SPORTS

            // ── قناة العراقية الرياضية ────────────────────────────────────────
            // iraqiya sport, al iraqiya, aliraqiya, iraqia sport, العراقية الرياضية
            lower.contains("iraqiya sport") ||
            lower.contains("al iraqiya") ||
            lower.contains("al-iraqiya") ||
            lower.contains("aliraqiya") ||
            lower.contains("iraqia sport") ||
            lower.contains("al iraqia sport") ||
            lower.contains("al-iraqia sport") ||
            lower.contains("aliraqia sport") ||
            lower.contains("iraq sport") ||
            lower.contains("العراقية الرياض") ||
            lower.contains("العراقيه الرياض") ||
            lower.contains("العراقية سبورت") ||
            lower.contains("العراقيه سبورت") ||
            lower.contains("العراق الرياض") ->
                if (!hasSportsKeyword(lower) && !hasSportsKeyword(catLower)) {
                    // Example: "al iraqiya 1" with no sports keyword in the name or the category
                    // ends parsing here with null, while "al iraqiya sport 1" maps to
                    // IRAQIA_SPORT.
                    null
                } else {
                    ArabSportsNetwork.IRAQIA_SPORT
                }

            // ── الرابعة ──────────────────────────────────────────────────────
            // alrabiaa, al rabiaa, rabiaa, الرابعة (with or without sport/sports)
            lower.contains("الرابعة الرياض") ||
            lower.contains("الرابعه الرياض") ||
            lower.contains("الرابعة سبورت") ||
            lower.contains("الرابعه سبورت") ||
            // Standalone الرابعة / alrabiaa when associated with sports context
            ((lower.contains("alrabiaa") ||
              lower.contains("al rabiaa") ||
              lower.contains("al-rabiaa") ||
              lower.contains("rabiaa") ||
              lower.contains("الرابعة") ||
              lower.contains("الرابعه")) &&
             (hasSportsKeyword(lower) || hasSportsKeyword(catLower))) ->
                ArabSportsNetwork.ALRABIAA

            // ── ON Sports ─────────────────────────────────────────────────────
            // "ONTime Sports", "ON SPORT", "ONSPORT", "OnSport"
            lower.contains("ontime") ||
            lower.contains("on time") ||
            lower.contains("on sport") ||
            lower.contains("onsport") ||
            lower.contains("أون تايم") ||
            lower.contains("اون تايم") ||
            lower.contains("أون سبورت") ||
            lower.contains("اون سبورت") ->
                ArabSportsNetwork.ON_TIME_SPORTS

            // ── دبي الرياضية ───────────────────────────────────────────────────
            // "DUBAI SPORT", "دبي الرياضية", "دبي سبورت", "Sharjah Sport", "الشارقة الرياضية"
            lower.contains("dubai sport") ||
            lower.contains("دبي الرياض") ||
            lower.contains("دبي سبورت") ||
            lower.contains("sharjah sport") ||
            lower.contains("الشارقة الرياض") ->
                ArabSportsNetwork.DUBAI_SPORTS

            else -> null
        } ?: return null

        // The number and both flags come from the normalized lower-case name. AFC may also come
        // from the category; the extra flag comes from the name only.
        val isExtra = extraTagRegex.containsMatchIn(lower)
        val isAfc = afcTagRegex.containsMatchIn(lower) || afcTagRegex.containsMatchIn(catLower)
        // Example: "bein sports 2 hd" yields BEIN, number 2, extra false, AFC false. "bein sports
        // xtra 1" yields number 1 with extra true.
        val number = extractChannelNumber(lower, network)
        return ParsedBroadcaster(
            network = network,
            channelNumber = number,
            isExtra = isExtra,
            isAfc = isAfc
        )
    }

    private fun extractChannelNumber(lowerNormalized: String, network: ArabSportsNetwork): Int? {
        // Quality tokens are replaced by spaces wherever they occur, even inside longer words, so
        // "720p", "1080" or "server 3" cannot be read as channel numbers. "bein sports 2 hd"
        // becomes "bein sports 2  " before the number search.
        var cleaned = qualityStripRegex.replace(lowerNormalized, " ")
        // Drop network names that read as ordinal words so they are not taken
        // as channel numbers.
        if (network == ArabSportsNetwork.ALRABIAA) {
            cleaned = cleaned.replace("الرابعة", " ").replace("الرابعه", " ")
        }
        if (network == ArabSportsNetwork.THMANYAH) {
            cleaned = cleaned.replace("ثمانية", " ").replace("ثمانيه", " ")
        }
        // Standalone numeric 1–15.
        val numberRegex = Regex("""(?<![0-9])([1-9]|1[0-5])(?![0-9])""")
        // Only 1 to 15 with no digit on either side are accepted, and the first such match wins.
        // "x 12" gives 12, but "x 16" gives no number, because neither the "1" nor the "6" stands
        // alone.
        val number = numberRegex.find(cleaned)?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (number != null) return number
        // "channel one/two" written words.
        return when {
            // The word forms are checked in order from one to five. The English words need a
            // leading space, so "x sports one" gives 1 but "bone" does not.
            cleaned.contains(" one") || cleaned.contains("الأولى") || cleaned.contains("الاولى") -> 1
            cleaned.contains(" two") || cleaned.contains("الثانية") || cleaned.contains("الثانيه") -> 2
            cleaned.contains(" three") || cleaned.contains("الثالثة") || cleaned.contains("الثالثه") -> 3
            // For an ALRABIAA channel its own name was already removed above, so this Arabic word
            // cannot turn the network name into position 4.
            cleaned.contains(" four") || cleaned.contains("الرابعة") -> 4
            cleaned.contains(" five") || cleaned.contains("الخامسة") -> 5
            else -> null
        }
    }

    /**
     * Each character in U+0660 to U+0669 or U+06F0 to U+06F9 is shifted to '0' to '9' by its
     * offset from the block start. All other characters pass through unchanged, so the string
     * length stays the same.
     */
    private fun normalizeDigits(input: String): String =
        input.map { ch ->
            when (ch) {
                in '\u0660'..'\u0669' -> ('0' + (ch - '\u0660'))
                in '\u06F0'..'\u06F9' -> ('0' + (ch - '\u06F0'))
                else -> ch
            }
        }.joinToString("")

    /**
     * Returns the distinct broadcast labels of a match that are recognised
     * as Arab sports broadcasters.
     */
    fun arabBroadcasterLabelsFor(match: MatchFixture): List<String> =
        match.broadcastChannels
            .filter { parseArabBroadcaster(it) != null }
            .distinct()

    /**
     * Returns the live channels carrying the given match.
     *
     * Channels of the device's own tier (SD for Tower, non-SD otherwise) are
     * matched first; Tower devices then fall back to untagged standard channels.
     */
    fun findMatchChannels(
        channels: List<LiveChannel>,
        categories: List<CategoryItem>,
        match: MatchFixture,
        isTowerSd: Boolean,
    ): List<LiveChannel> {
        // An empty channel list short-circuits before the category map is built.
        if (channels.isEmpty()) return emptyList()

        // Uses the same id-to-name map rule as filterChannels: the last duplicate wins and unknown
        // ids map to null.
        val map = categories.associate { it.categoryId to it.categoryName }

        // ── Step 1: Collect all Arab sports broadcaster channels ──────────
        val parsedSports = channels.mapNotNull { ch ->
            val catName = map[ch.categoryId]
            // Channels that are not recognised broadcasters, or that are excluded as non-sports or
            // foreign, drop out here. Each kept channel carries its category name and its parse
            // result for pool matching.
            val broadcaster = parseArabBroadcaster(ch.name, catName) ?: return@mapNotNull null
            Triple(ch, catName, broadcaster)
        }
        // With no parsed sports channel, no pool can match, so both tiers are skipped.
        if (parsedSports.isEmpty()) return emptyList()

        // ── Step 2: Partition strictly into Primary and Secondary pools ──
        val primaryTierPool = if (isTowerSd) {
            // The Tower pool holds SD channels only. Otherwise the pool is every non-SD channel,
            // HD and fiber alike.
            parsedSports.filter { (ch, cat, _) ->
                TowerSdFilter.isSdChannel(ch, cat)
            }
        } else {
            parsedSports.filter { (ch, cat, _) ->
                !TowerSdFilter.isSdChannel(ch, cat)
            }
        }

        val primaryMatched = matchWithinPool(primaryTierPool, match, isTowerSd)
        // Only an empty result from the tier pool reaches the fallback. Non-Tower devices never
        // fall back to SD channels.
        if (primaryMatched.isNotEmpty()) return primaryMatched

        // ── Step 3: Secondary Fallback Pool for Tower devices ──
        if (isTowerSd) {
            // The fallback keeps channels that are neither SD nor high quality by name or by
            // category, that is, plain untagged feeds. A null or blank category is judged by the
            // name alone.
            val standardUntaggedPool = parsedSports.filter { (ch, cat, _) ->
                !TowerSdFilter.isSdChannel(ch, cat) &&
                !TowerSdFilter.isFiberHighQualityLabel(ch.name) &&
                (cat.isNullOrBlank() || !TowerSdFilter.isFiberHighQualityLabel(cat))
            }
            if (standardUntaggedPool.isNotEmpty()) {
                return matchWithinPool(standardUntaggedPool, match, true)
            }
        }

        // Reached when the Tower fallback pool is empty, or on non-Tower devices after an empty
        // primary match.
        return emptyList()
    }

    /**
     * Stages run in a fixed order and the method returns from the first stage whose entry
     * condition holds, even when that stage finds nothing. The order is numbered fixture targets,
     * unnumbered fixture hints, the AFC Champions League Elite rule, Arab leagues, league default
     * positions, and finally Serie A.
     */
    private fun matchWithinPool(
        pool: List<Triple<LiveChannel, String?, ParsedBroadcaster>>,
        match: MatchFixture,
        isTowerSd: Boolean
    ): List<LiveChannel> {
        if (pool.isEmpty()) return emptyList()

        // Fixture labels are parsed without a category. distinct relies on ParsedBroadcaster
        // equality, so repeated labels with the same network, number and flags collapse into one
        // target.
        val exactTargets = match.broadcastChannels.mapNotNull { parseArabBroadcaster(it) }.distinct()
        val exactNumberedTargets = exactTargets.filter { it.channelNumber != null }
        val unnumberedHints = exactTargets.filter { it.channelNumber == null }

        // ── Exact 100% match (with channel number) ────────────────────────
        if (exactNumberedTargets.isNotEmpty()) {
            // The strict set requires network, AFC flag, extra flag and number to agree. Example:
            // the target "bein sports 1" matches "bein sports 1 hd" but not "bein sports xtra 1";
            // the latter is accepted only by exactIgnoringExtra, and only when the strict set is
            // empty.
            val exactStrict = pool.filter { (_, _, b) ->
                exactNumberedTargets.any { t ->
                    b.network == t.network && b.isAfc == t.isAfc && b.isExtra == t.isExtra &&
                    b.channelNumber == t.channelNumber
                }
            }
            val exactIgnoringExtra = pool.filter { (_, _, b) ->
                exactNumberedTargets.any { t ->
                    b.network == t.network && b.isAfc == t.isAfc &&
                    b.channelNumber == t.channelNumber
                }
            }
            // Last resort for an AFC target numbered 1: an AFC channel of the same network with no
            // number and no extra tag stands in as position 1.
            val exactUntaggedAfc = pool.filter { (_, _, b) ->
                exactNumberedTargets.any { t ->
                    t.isAfc && t.channelNumber == 1 && b.network == t.network && b.isAfc && b.channelNumber == null && !b.isExtra // treat untagged as 1
                }
            }
            // The three sets are tried in order and the first non-empty one is used. The result
            // may still be empty, and it is returned anyway, so a fixture naming any numbered
            // channel never reaches the later stages.
            val exactFinal = exactStrict.ifEmpty { exactIgnoringExtra }.ifEmpty { exactUntaggedAfc }
            return exactFinal
                .sortedWith(
                    compareBy<Triple<LiveChannel, String?, ParsedBroadcaster>> { c ->
                        exactNumberedTargets.indexOfFirst { t ->
                            t.network == c.third.network && t.channelNumber == c.third.channelNumber
                        }
                    }
                        .thenByDescending { qualityRank(it.first.name, it.second, isTowerSd) }
                        .thenBy { it.first.name.length },
                )
                .map { it.first }
                .distinctBy { it.streamId }
        }

        // ── Hint-based match without channel number ───────────────────────
        if (unnumberedHints.isNotEmpty()) {
            // Only the networks count here; the hint numbers are all null by construction.
            val hintedNetworks = unnumberedHints.map { it.network }.toSet()
            val wantsAfcPosition = unnumberedHints.any { it.isAfc }
            // The filter keeps hinted networks only and drops extras. If any hint is AFC, only AFC
            // channels numbered 1, 2 or unnumbered pass; otherwise 1, 2 or unnumbered pass, except
            // unnumbered non-AFC BEIN channels. Example: the hint "ssc" admits "ssc 1", "ssc" and
            // "ssc 2" but not "ssc 3".
            val hintedFinal = pool.filter { (_, _, b) ->
                when {
                    b.network !in hintedNetworks -> false
                    b.isExtra -> false
                    wantsAfcPosition -> b.isAfc && (b.channelNumber ?: 0) <= 2
                    else -> (b.channelNumber ?: 0) <= 2 &&
                        !(b.network == ArabSportsNetwork.BEIN &&
                            b.channelNumber == null && !b.isAfc)
                }
            }
            // Hinted networks come first in the order and the league defaults follow, so every
            // channel left after the filter has a non-negative index.
            val networkOrder = orderedNetworksForLeague(match.leagueId, hintedNetworks)
            // Ties go to AFC feeds, then to the number, with unnumbered counting as 3 so positions
            // 1 and 2 come first, then to quality, then to the shorter name.
            return hintedFinal
                .sortedWith(
                    compareBy<Triple<LiveChannel, String?, ParsedBroadcaster>> {
                        networkOrder.indexOf(it.third.network)
                    }.thenBy { if (it.third.isAfc) 0 else 1 }
                     .thenBy { it.third.channelNumber ?: 3 }
                     .thenByDescending { qualityRank(it.first.name, it.second, isTowerSd) }
                     .thenBy { it.first.name.length }
                )
                .map { it.first }
                .distinctBy { it.streamId }
        }

        // ── AFC Champions League Elite: dedicated AFC positions ───────────
        if (match.leagueId == MatchLeague.AFC_CHAMPIONS_ELITE.id) {
            // Dedicated positions exclude extras. BEIN counts only as an AFC feed at 1, 2 or
            // unnumbered; SSC and ALKASS count at 1 or 2, because the default of 3 excludes their
            // unnumbered feeds.
            val dedicatedAfc = pool.filter { (_, _, b) ->
                if (b.isExtra) return@filter false
                when (b.network) {
                    ArabSportsNetwork.BEIN -> b.isAfc && (b.channelNumber ?: 0) <= 2
                    ArabSportsNetwork.SSC -> (b.channelNumber ?: 3) <= 2
                    ArabSportsNetwork.ALKASS -> (b.channelNumber ?: 3) <= 2
                    else -> false
                }
            }
            // If no dedicated position exists, any non-extra BEIN channel numbered 1 or 2 is used,
            // whatever its AFC flag.
            val afcMatched = dedicatedAfc.ifEmpty {
                pool.filter { (_, _, b) ->
                    b.network == ArabSportsNetwork.BEIN &&
                        !b.isExtra &&
                        (b.channelNumber ?: 3) <= 2
                }
            }
            // This local order ranks BEIN, SSC and ALKASS. The later AFC-flag key puts AFC feeds
            // ahead within the same network.
            val networkOrder = listOf(
                ArabSportsNetwork.BEIN,
                ArabSportsNetwork.SSC,
                ArabSportsNetwork.ALKASS,
            )
            return afcMatched
                .sortedWith(
                    compareBy<Triple<LiveChannel, String?, ParsedBroadcaster>> {
                        networkOrder.indexOf(it.third.network)
                    }.thenBy { if (it.third.isAfc) 0 else 1 }
                     .thenBy { it.third.channelNumber ?: 3 }
                     .thenByDescending { qualityRank(it.first.name, it.second, isTowerSd) }
                     .thenBy { it.first.name.length }
                )
                .map { it.first }
                .distinctBy { it.streamId }
        }

        // ── League-specific Arabian network windows ─────────────────────────
        val league = MatchLeague.entries.firstOrNull { it.id == match.leagueId }
        // A league id with no MatchLeague entry is treated as non-Arab.
        val isArabLeague = league?.isArab == true
        // The allowed networks are the league's default order list from orderedNetworksForLeague;
        // leagues without an entry there allow only BEIN.
        val leagueNetworks = officialArabNetworksForLeague(match.leagueId)

        if (isArabLeague) {
            // Example for SAUDI_PRO: "ssc 1", "ssc 2" and unnumbered THMANYAH or KSA_SPORTS
            // channels pass, but "ssc 3" and any BEIN channel do not. For a network that is
            // allowed, BEIN needs position 1 or 2, or an unnumbered AFC feed.
            val arabMatched = pool.filter { (_, _, b) ->
                when {
                    b.network !in leagueNetworks -> false
                    b.isExtra -> false
                    b.network == ArabSportsNetwork.BEIN -> {
                        // beIN positions 1-2, or an unnumbered AFC feed.
                        (b.channelNumber ?: 3) <= 2 || (b.isAfc && b.channelNumber == null)
                    }
                    else -> (b.channelNumber ?: 0) <= 2
                }
            }
            // An empty result still returns, as an empty list, through the return after this
            // block.
            if (arabMatched.isNotEmpty()) {
                val networkOrder = orderedNetworksForLeague(match.leagueId, emptySet())
                // Channels are ordered by the league network order, then by number with unnumbered
                // as 3, then by quality and name length.
                return arabMatched
                    .sortedWith(
                        compareBy<Triple<LiveChannel, String?, ParsedBroadcaster>> { networkOrder.indexOf(it.third.network) }
                            .thenBy { it.third.channelNumber ?: 3 }
                            .thenByDescending { qualityRank(it.first.name, it.second, isTowerSd) }
                            .thenBy { it.first.name.length }
                    )
                    .map { it.first }
                    .distinctBy { it.streamId }
            }
            // No fallback to the global pool for Arab leagues.
            return emptyList()
        }

        // With an empty hint set these are exactly the league defaults, each a network plus a
        // position, or a null position meaning any number.
        val primaryTargets = primaryLeagueBroadcasters(match.leagueId, emptySet())
        // Example for a league with no entry of its own: the targets are BEIN 1 and BEIN 2. "bein
        // sports 1 hd" qualifies, but "bein sports afc 1" and "bein sports xtra 2" do not, because
        // AFC and extra feeds are excluded at this stage.
        val primaryMatched = pool.filter { (_, _, b) ->
            primaryTargets.any { t ->
                b.network == t.network &&
                    !b.isExtra &&
                    !b.isAfc &&
                    (t.channelNumber == null || b.channelNumber == t.channelNumber)
            }
        }
        if (primaryMatched.isNotEmpty()) {
            // Ordered by the first default target that fits, then by quality, then by the shorter
            // name.
            return primaryMatched
                .sortedWith(
                    compareBy<Triple<LiveChannel, String?, ParsedBroadcaster>> { c ->
                        primaryTargets.indexOfFirst { t ->
                            t.network == c.third.network &&
                                (t.channelNumber == null || t.channelNumber == c.third.channelNumber)
                        }
                    }
                        .thenByDescending { qualityRank(it.first.name, it.second, isTowerSd) }
                        .thenBy { it.first.name.length },
                )
                .map { it.first }
                .distinctBy { it.streamId }
        }
        
        // Reached for Serie A only when no AD_SPORTS 1 or 2 channel matched. BEIN channels at 1 or
        // 2 are accepted, and unnumbered BEIN channels are not, because of the default of 3.
        if (match.leagueId == MatchLeague.SERIE_A.id) {
            val seriesMatched = pool.filter { (_, _, b) ->
                b.network == ArabSportsNetwork.BEIN &&
                    !b.isExtra &&
                    !b.isAfc &&
                    (b.channelNumber ?: 3) <= 2
            }
            return seriesMatched
                .sortedWith(
                    compareBy<Triple<LiveChannel, String?, ParsedBroadcaster>> { it.third.channelNumber ?: 3 }
                        .thenByDescending { qualityRank(it.first.name, it.second, isTowerSd) }
                        .thenBy { it.first.name.length }
                )
                .map { it.first }
                .distinctBy { it.streamId }
        }

        // Every other league with no default-position hit yields nothing.
        return emptyList()
    }

    /** Quality badge label shown in bottom-left corner. */
    fun qualityBadgeFor(channelName: String, categoryName: String?, isTowerSd: Boolean): String {
        // Both parts are lower-cased together, so a tag in either the name or the category sets
        // the badge.
        val combined = "${channelName} ${categoryName.orEmpty()}".lowercase(Locale.US)
        return when {
            // Tower devices always get an SD-tier badge. "360" is checked before "480", which is
            // checked before low or lq, and everything else, tagged or not, shows "SD".
            isTowerSd -> when {
                combined.contains("360") -> "360p"
                combined.contains("480") -> "480p"
                combined.contains("low") || combined.contains("lq") -> "LOW"
                combined.contains("أبراج") || combined.contains("ابراج") || combined.contains("abraj") -> "SD"
                else -> "SD"
            }
            // The order decides when several tags appear: "x fhd hevc" shows "FHD", and a label
            // with none of these tags shows "HD".
            combined.contains("4k") || combined.contains("uhd") -> "4K"
            combined.contains("fhd") || combined.contains("1080") -> "FHD"
            combined.contains("hevc") || combined.contains("h265") -> "HEVC"
            combined.contains("raw") -> "RAW"
            else -> "HD"
        }
    }

    /**
     * Numeric ranking for stream selection; higher values are preferred.
     * Channel-name tags outrank category tags.
     */
    internal fun qualityRank(channelName: String, categoryName: String?, isTowerSd: Boolean): Int {
        val nameLower = channelName.lowercase(Locale.US)
        val catLower = categoryName.orEmpty().lowercase(Locale.US)
        val combined = "$nameLower $catLower"

        if (!isTowerSd) {
            // The first true condition decides and all name checks come before the category
            // checks. Example: "x 1 HD" in a category named "4K" scores 100, because the name's
            // "hd" is found before the category's "4k" is looked at.
            val nameRank = when {
                nameLower.contains("4k") || nameLower.contains("uhd") -> 400
                nameLower.contains("fhd") || nameLower.contains("1080") -> 300
                nameLower.contains("hevc") || nameLower.contains("h265") || nameLower.contains("raw") -> 200
                Regex("""(^|[^a-z0-9])(hd|720p?)([^a-z0-9]|$)""").containsMatchIn(nameLower) -> 100
                catLower.contains("4k") || catLower.contains("uhd") -> 350
                catLower.contains("fhd") || catLower.contains("1080") -> 250
                catLower.contains("hevc") || catLower.contains("h265") || catLower.contains("raw") -> 150
                Regex("""(^|[^a-z0-9])(hd|720p?)([^a-z0-9]|$)""").containsMatchIn(catLower) -> 80
                else -> 50
            }
            // Small bonus for RAW and VIP feeds.
            val bonus = (if (combined.contains("raw")) 15 else 0) +
                        (if (combined.contains("vip")) 5 else 0)
            return nameRank + bonus
        }

        // SD / low rules
        return when {
            nameLower.contains("أبراج") || nameLower.contains("ابراج") || nameLower.contains("abraj") -> 300
            Regex("""(^|[^a-z0-9])sd\+?([^a-z0-9]|$)""").containsMatchIn(nameLower) -> 200
            nameLower.contains("low") || nameLower.contains("lq") || nameLower.contains("480") || nameLower.contains("360") -> 100
            catLower.contains("أبراج") || catLower.contains("ابراج") || catLower.contains("abraj") -> 250
            Regex("""(^|[^a-z0-9])sd\+?([^a-z0-9]|$)""").containsMatchIn(catLower) -> 150
            catLower.contains("low") || catLower.contains("lq") || catLower.contains("480") || catLower.contains("360") -> 80
            else -> 50
        }
    }

    // --- Helpers ---

    /**
     * Primary broadcaster list for a league.
     * Each entry encodes network + channel position.
     */
    private fun primaryLeagueBroadcasters(
        leagueId: String,
        hintedNetworks: Set<ArabSportsNetwork>,
    ): List<ParsedBroadcaster> {
        // List order is priority order: matchWithinPool sorts hits by the index of the first entry
        // that fits. A null position means any channel number of that network qualifies.
        val leagueDefaults: List<ParsedBroadcaster> = when {
            // ── Saudi Pro League → SSC 1, SSC 2, ثمانية, القناة السعودية الرياضية
            leagueId == MatchLeague.SAUDI_PRO.id ->
                listOf(
                    ParsedBroadcaster(ArabSportsNetwork.SSC, 1, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.SSC, 2, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.THMANYAH, null, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.KSA_SPORTS, null, false, false),
                )
            // ── Iraq Stars League → العراقية الرياضية, الرابعة
            leagueId == MatchLeague.IRAQ_STARS.id ->
                listOf(
                    ParsedBroadcaster(ArabSportsNetwork.IRAQIA_SPORT, null, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.ALRABIAA, null, false, false),
                )
            // ── Qatar Stars League + Arabian Gulf Cup → Alkass 1/2, beIN 1/2
            leagueId == MatchLeague.QATAR_STARS.id ||
                leagueId == MatchLeague.ARABIAN_GULF_CUP.id ->
                listOf(
                    ParsedBroadcaster(ArabSportsNetwork.ALKASS, 1, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.ALKASS, 2, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.BEIN, 1, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.BEIN, 2, false, false),
                )
            // ── Serie A → أبوظبي الرياضية 1/2
            leagueId == MatchLeague.SERIE_A.id ->
                listOf(
                    ParsedBroadcaster(ArabSportsNetwork.AD_SPORTS, 1, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.AD_SPORTS, 2, false, false),
                )
            // ── Default → beIN 1/2
            else ->
                listOf(
                    ParsedBroadcaster(ArabSportsNetwork.BEIN, 1, false, false),
                    ParsedBroadcaster(ArabSportsNetwork.BEIN, 2, false, false),
                )
        }

        // Without hints the defaults are returned as they are.
        if (hintedNetworks.isEmpty()) return leagueDefaults

        // When there are broadcast hints, prepend them before league defaults
        val hinted = hintedNetworks.flatMap { net ->
            listOf(
                ParsedBroadcaster(net, 1, false, false),
                ParsedBroadcaster(net, 2, false, false),
            )
        }
        // Hinted networks each contribute positions 1 and 2 ahead of the defaults, and distinct
        // drops later duplicates, so a hinted network keeps its earlier place.
        return (hinted + leagueDefaults).distinct()
    }

    /**
     * Returns networks in order of broadcast priority for a given league:
     * hinted networks first, then league preference order.
     */
    private fun orderedNetworksForLeague(
        leagueId: String,
        hintedNetworks: Set<ArabSportsNetwork>,
    ): List<ArabSportsNetwork> {
        // Preference order per league. This list also defines the allowed networks for Arab
        // leagues through officialArabNetworksForLeague.
        val defaults: List<ArabSportsNetwork> = when {
            leagueId == MatchLeague.SAUDI_PRO.id ->
                listOf(
                    ArabSportsNetwork.SSC,
                    ArabSportsNetwork.THMANYAH,
                    ArabSportsNetwork.KSA_SPORTS,
                )
            leagueId == MatchLeague.IRAQ_STARS.id ->
                listOf(
                    ArabSportsNetwork.IRAQIA_SPORT,
                    ArabSportsNetwork.ALRABIAA,
                )
            leagueId == MatchLeague.QATAR_STARS.id ->
                listOf(
                    ArabSportsNetwork.ALKASS,
                    ArabSportsNetwork.BEIN,
                )
            leagueId == MatchLeague.AFC_CHAMPIONS_ELITE.id ->
                listOf(
                    ArabSportsNetwork.BEIN,
                    ArabSportsNetwork.SSC,
                    ArabSportsNetwork.ALKASS,
                    ArabSportsNetwork.THMANYAH,
                    ArabSportsNetwork.AD_SPORTS,
                    ArabSportsNetwork.ALRABIAA,
                )
            leagueId == MatchLeague.ARABIAN_GULF_CUP.id ->
                listOf(
                    ArabSportsNetwork.ALKASS,
                    ArabSportsNetwork.BEIN,
                    ArabSportsNetwork.IRAQIA_SPORT,
                    ArabSportsNetwork.ALRABIAA,
                    ArabSportsNetwork.AD_SPORTS,
                    ArabSportsNetwork.SSC,
                    ArabSportsNetwork.KSA_SPORTS,
                    ArabSportsNetwork.DUBAI_SPORTS,
                )
            leagueId == MatchLeague.SERIE_A.id ->
                listOf(
                    ArabSportsNetwork.AD_SPORTS,
                    ArabSportsNetwork.BEIN,
                )
            else ->
                listOf(
                    ArabSportsNetwork.BEIN,
                )
        }
        // distinct keeps the first occurrence, so a hinted network that is also a default stays in
        // its hinted position.
        return (hintedNetworks.toList() + defaults).distinct()
    }

    /**
     * The set form of the league defaults, used only as a membership test. For a league without an
     * entry it contains BEIN alone.
     */
    private fun officialArabNetworksForLeague(leagueId: String): Set<ArabSportsNetwork> =
        orderedNetworksForLeague(leagueId, emptySet()).toSet()
}
