/*
 * Supplies the English text for the app's user interface as one fixed set of string values. A
 * single object implements AppStrings and overrides each of its properties with an English
 * literal, so code typed against AppStrings gets English text without knowing which language is
 * active. The object has no state beyond these values and no methods, so no call order is
 * involved. Changing wording here changes only what users read; the property names are the keys
 * that other code depends on.
 */
package com.misano.app.ui.i18n

/**
 * As a Kotlin object this is a singleton whose values are assigned once, on first access. Every
 * member is marked override, so each name must match a property declared in AppStrings, and each
 * value must be a subtype of the declared type. Here every value is inferred as String from its
 * literal.
 */
object EnglishStrings : AppStrings {
    override val appName = "VAR TV"
    override val welcomeTitle = "Welcome to VAR TV"
    override val welcomeSubtitle = "Sign in with your IPTV subscription to watch Live TV, Movies, and Series."
    override val usernameLabel = "Username"
    override val passwordLabel = "Password"
    /**
     * The upper-case wording is part of the literal itself, so the button shows capitals only
     * because the string holds them.
     */
    override val loginButton = "LOGIN"
    /**
     * This is the in-progress text for the login action above. testServer and testingServer form
     * the same idle and busy pair further down.
     */
    override val loggingIn = "Connecting to server..."
    override val showPassword = "Show password"
    override val hidePassword = "Hide password"
    override val rememberCredentialsLabel = "Save credentials securely"
    override val serverSettingsToggle = "Server Connection"
    override val serverUrlLabel = "Server Portal URL"
    override val m3uUrlLabel = "M3U Playlist URL"
    /**
     * xtreamMode and m3uMode name the two login modes. serverUrlLabel and m3uUrlLabel label the
     * matching address fields for each mode.
     */
    override val xtreamMode = "Xtream API"
    override val m3uMode = "M3U Playlist"
    override val testServer = "Check Server"
    override val testingServer = "Checking..."
    override val liveTv = "Live TV"
    override val liveTvDesc = "Channels & Packages"
    override val movies = "Movies"
    override val moviesDesc = "On-Demand Cinema"
    override val series = "Series"
    override val seriesDesc = "Seasons & Episodes"
    override val matchSchedule = "Match Schedule"
    override val matchScheduleDesc = "European & Arab Leagues"
    override val favorites = "Favorites"
    override val favoritesDesc = "Saved Channels & Titles"
    override val continueWatching = "Continue Watching"
    override val continueWatchingDesc = "Resume Movies & Episodes"
    override val downloads = "Downloads"
    override val downloadsDesc = "Offline Media Manager"
    override val settings = "Settings"
    override val settingsDesc = "Theme, Player & Account"
    override val favoritesAndContinueTitle = "Favorites & Continue Watching"
    override val favoriteChannelsTab = "Favorite Channels"
    override val favoriteMoviesTab = "Favorite Movies"
    override val favoriteSeriesTab = "Favorite Series"
    override val searchChannels = "Search channels..."
    override val searchMovies = "Search movies..."
    override val searchSeries = "Search series..."
    /**
     * The keys say categories while the English text says packages. Renaming the wording needs no
     * change to the key, but renaming the key means changing AppStrings and its users.
     */
    override val allCategories = "All Packages"
    override val categoriesMenu = "Channel Packages"
    override val movieCategoriesMenu = "Movie Packages"
    override val seriesCategoriesMenu = "Series Packages"
    override val favoritesOnly = "Favorites"
    override val towerInternetSd = "Tower Internet (SD)"
    override val emptyTowerSdChannels = "No SD / Tower Internet channels found in this package."
    override val selectChannelHint = "Select a channel to start streaming"
    override val selectChannelSubhint = "Channels never auto-play when browsing packages."
    override val watchNow = "Play Movie"
    /**
     * resumeFrom and resumeLabel both read "Resume" but are separate keys. One sits next to
     * startFromBeginning for playback, and the other next to pauseLabel among the download labels,
     * so they can be reworded independently.
     */
    override val resumeFrom = "Resume"
    override val startFromBeginning = "Restart"
    override val addToFavorites = "Add Favorite"
    override val removeFromFavorites = "Remove Favorite"
    override val downloadLabel = "Download"
    override val downloadingLabel = "Downloading"
    override val downloadedLabel = "Completed"
    override val pausedLabel = "Paused"
    override val failedLabel = "Failed"
    override val pauseLabel = "Pause"
    override val resumeLabel = "Resume"
    override val deleteLabel = "Delete"
    override val playOfflineLabel = "Play"
    override val emptyDownloads = "No downloaded items yet. Download eligible movies or episodes from their details screen."
    override val emptyContinueWatching = "No recently watched movies or episodes yet."
    override val seasons = "Seasons"
    override val episodes = "Episodes"
    /**
     * seasonPrefix and episodePrefix hold only the words, with no number, space or separator. Any
     * such joining is not supplied by these values.
     */
    override val seasonPrefix = "Season"
    override val episodePrefix = "Ep"
    override val lastWatched = "Last Watched"
    override val playEpisode = "Play Episode"
    override val previousEpisode = "Previous Episode"
    override val nextEpisode = "Next Episode"
    override val previousChannel = "Previous Channel"
    override val nextChannel = "Next Channel"
    override val yesterday = "Yesterday"
    override val today = "Today"
    override val tomorrow = "Tomorrow"
    override val allLeagues = "All Leagues"
    override val europeanLeagues = "European Leagues"
    override val arabLeagues = "Arab Leagues"
    /**
     * The offset is plain text inside the label. Nothing here converts times, so the badge stays
     * "UTC+3" whatever offset the schedule actually uses.
     */
    override val iraqTimezoneBadge = "Iraq Time (UTC+3)"
    /**
     * The configuration key name appears here only as literal text. This object reads no
     * configuration and does not check whether the key is set.
     */
    override val iraqQatarKeyNotice = "Live Iraqi & Qatari league fixtures require configuring API_FOOTBALL_KEY in AI Studio Secrets. European & Saudi leagues load automatically."
    override val chooseBroadcastQuality = "Choose Broadcast Quality"
    /**
     * towerInternetOption and fiberOpticOption, each with its description, name the two quality
     * tiers. The same two tiers return in the speed-test recommendations and the apply buttons
     * near the end.
     */
    override val towerInternetOption = "Tower Internet"
    override val towerInternetDesc = "Lightweight SD channels for low bandwidth"
    override val fiberOpticOption = "Fiber Optic"
    override val fiberOpticDesc = "Ultra-clear FHD & 4K channels"
    override val matchingBroadcastChannels = "Available Broadcast Channels"
    override val noMatchingChannelsForTier = "No matching versions of the broadcast channel for this quality tier on your server."
    override val broadcasterLabel = "Broadcast Channel"
    override val selectDayLabel = "Day"
    override val selectLeagueLabel = "League"
    /**
     * The footer and the matching expiresOnLabel contain no date. Any date shown with them is not
     * part of these strings.
     */
    override val subscriptionExpiresFooter = "Subscription expires"
    override val subscriptionExpiredAlert = "Subscription expired"
    override val pressBackAgainToExit = "Press back again to exit"
    /**
     * The three match-status badges are short fixed tokens. "FT" stays abbreviated because it is
     * literal text, not derived from match data.
     */
    override val liveBadge = "LIVE"
    override val finishedBadge = "FT"
    override val upcomingBadge = "UPCOMING"
    override val refresh = "Refresh"
    override val retry = "Retry"
    override val back = "Back"
    override val cancel = "Cancel"
    override val confirm = "Confirm"
    override val all = "All"
    override val emptyChannels = "No channels available in this package."
    override val emptyMovies = "No movies found."
    override val emptySeries = "No series found."
    override val emptyFavorites = "Your favorites list is empty. Tap the star icon on any channel, movie, or series."
    override val emptyMatches = "No scheduled fixtures found for this date."
    override val languageSection = "Language"
    /**
     * Each language label is written in its own script with its text direction in parentheses, so
     * the choice reads the same whichever language is active.
     */
    override val arabicLabel = "العربية (RTL)"
    override val englishLabel = "English (LTR)"
    override val appearanceSection = "Appearance"
    override val darkMode = "Dark Mode"
    override val lightMode = "Light Mode"
    override val accentColorSection = "App Accent Color"
    override val themePresetsSection = "Professional Themes"
    override val presetCinemaCrimson = "Cinema Crimson"
    override val presetRoyalStadium = "Royal Stadium"
    override val presetPitchEmerald = "Pitch Emerald"
    /**
     * The display names need not match the keys. presetMidnightViolet shows "Midnight Glass" and
     * presetChampionGold shows "Champion Cinema", so wording can change without renaming keys.
     */
    override val presetMidnightViolet = "Midnight Glass"
    override val presetChampionGold = "Champion Cinema"
    override val presetDaylightStudio = "Daylight Classic"
    override val themeStyleLabel = "Interface Layout & Card Style"
    override val styleClassic = "Classic"
    override val styleClassicDesc = "Balanced studio cards"
    override val styleGlass = "Glass"
    override val styleGlassDesc = "Crystal rounded panels"
    override val styleCinematic = "Cinematic"
    override val styleCinematicDesc = "Sharp theater black"
    override val styleSport = "Sport"
    override val styleSportDesc = "Angled broadcast HUD"
    override val colorRed = "Red"
    override val colorBlue = "Blue"
    override val colorGreen = "Green"
    override val colorPurple = "Purple"
    override val colorGold = "Gold"
    override val playerSettingsSection = "Video Player"
    override val streamFormatLabel = "Live Stream Format"
    /**
     * The listed formats are text only. This object does not decide which formats the player
     * tries.
     */
    override val streamFormatAutoTitle = "Auto Smart Detection (HLS / MPEG-TS / MP4)"
    override val streamFormatAutoDesc = "Automatically detects stream format and switches silently to the alternate format if buffering or failure occurs."
    override val bufferProfileLabel = "Buffer Profile"
    override val bufferFast = "Fast Start"
    override val bufferBalanced = "Balanced"
    override val bufferStable = "High Stability"
    override val autoReconnectLabel = "Auto-Reconnect on Drop"
    override val aspectRatioLabel = "Default Aspect Ratio"
    override val defaultFullscreenLabel = "Open Channels in Fullscreen"
    override val aspectFit = "Fit"
    override val aspectFill = "Fill"
    override val aspectZoom = "Zoom"
    override val accountSection = "Account & Subscription"
    override val statusLabel = "Account Status"
    override val activeStatus = "Active"
    override val inactiveStatus = "Inactive"
    override val expiredStatus = "Expired"
    override val expiresOnLabel = "Expires"
    override val unlimitedExpiry = "Unlimited"
    override val serverConnectionStatusLabel = "Server Connection"
    override val connectedLabel = "Connected"
    override val disconnectedLabel = "Disconnected"
    override val lastUpdatedLabel = "Last Updated"
    override val neverUpdatedLabel = "Not synced yet"
    override val connectionsLabel = "Connections"
    override val protocolLabel = "Protocol"
    override val refreshContent = "Refresh Server Content"
    override val refreshingContent = "Updating catalog..."
    override val contentUpdated = "Server catalog updated"
    override val logout = "Logout"
    override val logoutConfirmTitle = "Confirm Logout"
    override val logoutConfirmMessage = "Are you sure you want to sign out from your VAR TV account?"
    override val subtitleLabel = "Subtitles"
    override val fullscreen = "Fullscreen"
    override val exitFullscreen = "Exit Fullscreen"
    override val screenSizeLabel = "Screen Size"
    override val reconnecting = "Reconnecting to stream..."
    override val volumeLabel = "Volume"
    override val mute = "Mute"
    override val unmute = "Unmute"
    override val noTracksAvailable = "No subtitle tracks available"
    override val releaseYear = "Year"
    override val durationLabel = "Duration"
    override val genreLabel = "Genre"
    override val castLabel = "Cast"
    override val directorLabel = "Director"
    override val loading = "Loading..."
    override val errNoInternet = "No internet connection. Showing cached data if available."
    override val errTimeout = "Server connection timed out. Please try again."
    override val errInvalidUrl = "Invalid server URL. Enter a valid http:// or https:// address."
    /**
     * The endpoint path and the status code are embedded in the message. They stay fixed even if
     * the request code targets another path or gets a different status.
     */
    override val errEndpointNotFound = "IPTV API endpoint (/player_api.php) was not found on this server (HTTP 404). Open Server Connection to set the full portal URL/port or use an M3U playlist."
    override val errInvalidCredentials = "Invalid username or password. Please verify your credentials."
    override val errSubscriptionExpired = "Your subscription has expired. Please renew your account to continue watching."
    override val errAccountDisabled = "This account has been suspended or disabled by the provider."
    override val errServerError = "Server error occurred. Please verify server availability."
    override val errInvalidPlaylist = "The provided M3U playlist is empty or invalid."
    override val errEmptyFields = "Please enter both username and password."
    /**
     * This message is the one error string tied to downloaded files rather than the server or
     * login.
     */
    override val errLocalFileMissing = "Downloaded file is missing on device. Please download it again."
    override val audioTrackLabel = "Audio / Commentator"
    override val noAudioTracksAvailable = "Default audio track only"
    /**
     * "Off" labels the choice that disables subtitles. noTracksAvailable above covers a stream
     * with no subtitle tracks at all.
     */
    override val subtitlesOffLabel = "Off"
    override val subtitleSizeLabel = "Subtitle Size"
    override val subtitleSizeSmall = "Small"
    override val subtitleSizeMedium = "Medium"
    override val subtitleSizeLarge = "Large"
    override val subtitleColorLabel = "Subtitle Color"
    override val subtitleColorWhite = "White"
    override val subtitleColorYellow = "Yellow"
    override val subtitleColorCyan = "Cyan"
    override val subtitleColorGreen = "Green"
    override val subtitleBackgroundLabel = "Subtitle Background"
    override val subtitleBgTransparent = "Transparent"
    override val subtitleBgDark = "Dark"
    override val subtitleFontLabel = "Subtitle Font"
    /**
     * subtitleFontCairo names a font in its label. The string itself does not load or bundle any
     * font.
     */
    override val subtitleFontCairo = "Cairo"
    override val subtitleFontDefault = "Default"
    override val subtitleFontBold = "Bold"
    override val subtitleFontLightItalic = "Light Italic"
    override val subtitlePreviewSample = "Live subtitle style preview"
    override val subtitleApplyButton = "Apply"
    override val epgNowPlaying = "Now"
    override val epgUpNext = "Next"
    override val epgUnavailable = "Program guide unavailable"
    override val pictureInPictureLabel = "Picture-in-Picture"
    /**
     * The ten-minute lead time is written into four strings: this one, the two toasts and the
     * notification title. Nothing here derives it from a setting, so changing the reminder
     * interval means editing each text by hand.
     */
    override val setMatchReminder = "Remind 10 min before"
    override val cancelMatchReminder = "Cancel reminder"
    override val matchReminderSetToast = "Reminder set for 10 minutes before kickoff"
    override val matchReminderCanceledToast = "Match reminder canceled"
    override val matchReminderNotificationTitle = "Match starts in 10 minutes!"
    override val matchReminderNotificationBody = "Tap to open Match Schedule and pick your broadcast channel."
    override val matchReminderPermissionNeeded = "Allow notifications to receive match reminders."
    override val speedTestSection = "Smart Internet Speed Test"
    override val speedTestDesc = "Measures real HTTP download speed (Mbps) and Ping (ms) to recommend the best broadcast quality."
    override val startSpeedTest = "Run Speed Test"
    override val testingSpeed = "Measuring speed & ping..."
    /**
     * The speed and ping units are separate from the numbers. For a reading of 25 Mbps and 40 ms,
     * the values come from elsewhere and only the units "Mbps" and "ms" come from these keys.
     */
    override val speedResultMbps = "Mbps"
    override val speedPingLabel = "Ping"
    override val speedPingUnitMs = "ms"
    /**
     * The two recommendation lines pair with the two apply buttons below, one pair per tier. These
     * strings choose neither tier; any threshold that selects one is outside these values.
     */
    override val speedRecommendTower = "Recommended: Tower Internet (SD) for smooth, zero-buffer streaming."
    override val speedRecommendFiber = "Recommended: Fiber Optic (FHD / 4K) for ultra-clear picture quality."
    override val applyTowerSdRecommendation = "Switch to Tower Internet (SD)"
    override val applyFiberRecommendation = "Switch to Fiber Optic (FHD/4K)"
    override val recommendationApplied = "Recommended profile applied"
    override val speedTestFailed = "Speed test failed. Check your connection and try again."
    override val renewSubscriptionTitle = "Renew Subscription & Support"
    override val renewSubscriptionSubtitle = "Scan the QR code with your phone camera or tap Open Link to contact support."
    override val renewSubscriptionButton = "Renew Subscription / Support"
    override val renewViaWhatsapp = "WhatsApp"
    override val renewViaTelegram = "Telegram"
    override val openSupportLink = "Open Link"
    override val scanQrWithPhoneHint = "Point your phone camera at the QR code"
    override val updateAvailableTitle = "New VAR TV Update Available"
    /**
     * updateForceSubtitle and updateOptionalSubtitle are alternative subtitles for the same update
     * title. The strings do not record whether an update is required.
     */
    override val updateForceSubtitle = "This update is required to continue watching smoothly."
    override val updateOptionalSubtitle = "A new version with improvements is ready to install."
    override val updateNowButton = "Update Now"
    override val updateLaterButton = "Later"
    override val updateDownloading = "Downloading update..."
    /**
     * This hint gives the user a two-step order: grant the install permission in Settings, then
     * tap Update Now again. It matches the wording of updateNowButton above.
     */
    override val updateInstallPermissionHint = "Allow installing apps from VAR TV in Settings, then tap Update Now again."
    override val updateChangelogLabel = "What's New"
    /**
     * This is the last override in the object, so any new property added to AppStrings gets its
     * English entry in this list.
     */
    override val announcementBadge = "Notice"
}
