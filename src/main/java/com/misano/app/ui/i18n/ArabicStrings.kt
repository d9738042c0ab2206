/*
 * Holds the Arabic text for the AppStrings contract as a singleton object. Every property is a
 * fixed String value, set once when the object is first accessed and never changed. Because
 * callers can hold the AppStrings type, another implementation can be used in place of this one
 * without changing the code that reads the properties by name. No value here contains a format
 * placeholder such as %s or braces. Any number, date, name or count shown beside one of these
 * labels therefore has to be joined to it by the caller.
 */
package com.misano.app.ui.i18n

/**
 * If AppStrings declares a member without a default, this object must override it or it will not
 * compile. Adding a key to the interface therefore means adding an Arabic value here at the same
 * time. The explicit String types must match the interface declarations.
 */
object ArabicStrings : AppStrings {
    /**
     * The app name stays in Latin script rather than being transliterated. The same name is also
     * typed out literally inside welcomeTitle, logoutConfirmMessage, updateAvailableTitle and
     * updateInstallPermissionHint instead of being built from this property. Renaming the app
     * means editing all five values.
     */
    override val appName: String = "VAR TV"

    override val welcomeTitle: String = "مرحباً بكم في VAR TV"
    override val welcomeSubtitle: String = "سجّل الدخول ببيانات اشتراكك لمشاهدة البث المباشر والأفلام والمسلسلات."
    override val usernameLabel: String = "اسم المستخدم"
    override val passwordLabel: String = "كلمة المرور"
    override val loginButton: String = "تسجيل الدخول"
    override val loggingIn: String = "جارٍ التحقق من الحساب..."
    override val showPassword: String = "إظهار كلمة المرور"
    override val hidePassword: String = "إخفاء كلمة المرور"
    override val rememberCredentialsLabel: String = "حفظ بيانات الاتصال بشكل آمن"
    override val serverSettingsToggle: String = "إعدادات اتصال السيرفر"
    /**
     * The Latin term in parentheses sits inside right-to-left Arabic text. The Unicode
     * bidirectional algorithm decides its visual order when rendered, so moving the parenthesised
     * part can change where it appears on screen.
     */
    override val serverUrlLabel: String = "رابط السيرفر (Portal URL)"
    override val m3uUrlLabel: String = "رابط قائمة M3U"
    /**
     * This value is entirely Latin. The neighbouring m3uMode mixes an Arabic word with a Latin
     * token, so the two mode options will not read in the same script.
     */
    override val xtreamMode: String = "Xtream API"
    override val m3uMode: String = "قائمة M3U"
    override val testServer: String = "فحص السيرفر"
    override val testingServer: String = "جارٍ الفحص..."

    override val liveTv: String = "البث المباشر"
    override val liveTvDesc: String = "القنوات والباقات"
    override val movies: String = "الأفلام"
    override val moviesDesc: String = "مكتبة الأفلام والباقات"
    override val series: String = "المسلسلات"
    override val seriesDesc: String = "المواسم والحلقات"
    override val matchSchedule: String = "جدول المباريات"
    override val matchScheduleDesc: String = "الدوريات الأوروبية والعربية"
    /**
     * This value is identical to favoritesOnly further down. They are kept as two separate
     * properties so one can be reworded without changing the other screen's label.
     */
    override val favorites: String = "المفضلة"
    override val favoritesDesc: String = "القنوات والأفلام المحفوظة"
    override val continueWatching: String = "متابعة المشاهدة"
    override val continueWatchingDesc: String = "استكمال الأفلام والحلقات"
    override val downloads: String = "التحميلات"
    override val downloadsDesc: String = "إدارة الملفات المحملة"
    override val settings: String = "الإعدادات"
    override val settingsDesc: String = "المظهر واللغة والمشغل والحساب"
    override val favoritesAndContinueTitle: String = "المفضلة ومتابعة المشاهدة"
    override val favoriteChannelsTab: String = "القنوات المفضلة"
    override val favoriteMoviesTab: String = "الأفلام المفضلة"
    override val favoriteSeriesTab: String = "المسلسلات المفضلة"
    override val searchChannels: String = "ابحث عن قناة..."
    override val searchMovies: String = "ابحث عن فيلم..."
    override val searchSeries: String = "ابحث عن مسلسل..."
    override val allCategories: String = "جميع الباقات"
    override val categoriesMenu: String = "باقات القنوات"
    override val movieCategoriesMenu: String = "باقات الأفلام"
    override val seriesCategoriesMenu: String = "باقات المسلسلات"
    override val favoritesOnly: String = "المفضلة"
    
    override val towerInternetSd: String = "إنترنت أبراج (SD)"
    override val emptyTowerSdChannels: String = "لا توجد قنوات بجودة SD / إنترنت أبراج في هذه الباقة."
    override val selectChannelHint: String = "اختر قناة للبدء بالمشاهدة"
    override val selectChannelSubhint: String = "لا يتم تشغيل أي قناة تلقائياً عند فتح الباقات."
    /**
     * Despite the generic property name, the text speaks of a movie specifically. Reusing this
     * property on a channel or episode screen would show movie wording.
     */
    override val watchNow: String = "تشغيل الفيلم"
    override val resumeFrom: String = "استكمال من"
    override val startFromBeginning: String = "من البداية"
    override val addToFavorites: String = "إضافة للمفضلة"
    override val removeFromFavorites: String = "إزالة من المفضلة"
    override val downloadLabel: String = "تحميل"
    override val downloadingLabel: String = "جارٍ التحميل"
    override val downloadedLabel: String = "مكتمل"
    override val pausedLabel: String = "متوقف مؤقتاً"
    override val failedLabel: String = "فشل التحميل"
    override val pauseLabel: String = "إيقاف مؤقت"
    override val resumeLabel: String = "استئناف"
    override val deleteLabel: String = "حذف"
    override val playOfflineLabel: String = "تشغيل"
    override val emptyDownloads: String = "لا توجد ملفات محملة بعد. يمكنك تحميل الأفلام أو الحلقات المتاحة من صفحة التفاصيل."
    override val emptyContinueWatching: String = "لا توجد أفلام أو حلقات قيد المشاهدة حالياً."
    
    override val seasons: String = "المواسم"
    override val episodes: String = "الحلقات"
    /**
     * Both prefixes hold only the bare word, with no number and no placeholder. A season or
     * episode number must be appended by the caller, and in right-to-left layout a number added
     * after the word displays to its left.
     */
    override val seasonPrefix: String = "الموسم"
    override val episodePrefix: String = "حلقة"
    override val lastWatched: String = "آخر مشاهدة"
    override val playEpisode: String = "تشغيل الحلقة"
    override val previousEpisode: String = "الحلقة السابقة"
    override val nextEpisode: String = "الحلقة التالية"
    override val previousChannel: String = "القناة السابقة"
    override val nextChannel: String = "القناة التالية"

    override val yesterday: String = "الأمس"
    /**
     * This value matches selectDayLabel below character for character. The two can still diverge
     * because each is its own property.
     */
    override val today: String = "اليوم"
    override val tomorrow: String = "غداً"

    override val allLeagues: String = "جميع الدوريات"
    override val europeanLeagues: String = "الدوريات الأوروبية"
    override val arabLeagues: String = "الدوريات العربية"
    /**
     * The badge names one fixed city time zone as plain text. It does not change with the device's
     * zone on its own, so any change to the zone used for display also needs this text edited.
     */
    override val iraqTimezoneBadge: String = "توقيت العراق (بغداد)"
    /**
     * The notice quotes a configuration key name and lists which leagues need it and which do not.
     * It is static text, so if the key is renamed or the league coverage changes elsewhere, this
     * message will not follow.
     */
    override val iraqQatarKeyNotice: String = "مباريات الدوري العراقي والدوري القطري تتطلب إضافة مفتاح API_FOOTBALL_KEY في إعدادات الأسرار (Secrets). الدوريات الأوروبية والدوري السعودي تعمل تلقائياً."
    override val chooseBroadcastQuality: String = "اختر جودة البث للمباراة"
    override val towerInternetOption: String = "إنترنت أبراج"
    override val towerInternetDesc: String = "قنوات بجودة SD خفيفة ومستقرة"
    override val fiberOpticOption: String = "كيبل ضوئي"
    override val fiberOpticDesc: String = "قنوات بجودة FHD و 4K فائقة الوضوح"
    override val matchingBroadcastChannels: String = "القنوات الناقلة المتوفرة"
    override val noMatchingChannelsForTier: String = "لا توجد نسخ متطابقة للقناة الناقلة بهذه الجودة في السيرفر حالياً."
    override val broadcasterLabel: String = "القناة الناقلة"
    override val selectDayLabel: String = "اليوم"
    override val selectLeagueLabel: String = "الدوري"
    /**
     * The value is only a label for the expiry footer. The date itself is not part of the string
     * and has to be placed beside it by the caller.
     */
    override val subscriptionExpiresFooter: String = "انتهاء الاشتراك"
    override val subscriptionExpiredAlert: String = "انتهت صلاحية الاشتراك"
    override val pressBackAgainToExit: String = "اضغط مرة أخرى للخروج"
    override val liveBadge: String = "مباشر"
    override val finishedBadge: String = "انتهت"
    override val upcomingBadge: String = "لم تبدأ"

    override val refresh: String = "تحديث"
    override val retry: String = "إعادة المحاولة"
    override val back: String = "رجوع"
    override val cancel: String = "إلغاء"
    override val confirm: String = "تأكيد"
    override val all: String = "الكل"

    override val emptyChannels: String = "لا توجد قنوات في هذه الباقة حالياً."
    override val emptyMovies: String = "لا توجد أفلام متاحة."
    override val emptySeries: String = "لا توجد مسلسلات متاحة."
    override val emptyFavorites: String = "قائمة المفضلة فارغة. أضف قنواتك أو أفلامك أو مسلسلاتك المفضلة بالضغط على النجمة."
    override val emptyMatches: String = "لا توجد مباريات مجدولة لهذا اليوم."

    override val languageSection: String = "اللغة"
    /**
     * Each language label carries a direction tag in parentheses. englishLabel below is written in
     * English rather than Arabic, so that option appears in its own script even while this Arabic
     * table is active.
     */
    override val arabicLabel: String = "العربية (RTL)"
    override val englishLabel: String = "English (LTR)"
    override val appearanceSection: String = "المظهر"
    override val darkMode: String = "الوضع الليلي"
    override val lightMode: String = "الوضع النهاري"
    override val accentColorSection: String = "ألوان التطبيق"
    override val themePresetsSection: String = "ثيمات احترافية"
    override val presetCinemaCrimson: String = "سينمائي أحمر"
    override val presetRoyalStadium: String = "ملكي أزرق"
    override val presetPitchEmerald: String = "زمردي رياضي"
    override val presetMidnightViolet: String = "زجاجي ليلي"
    override val presetChampionGold: String = "سينمائي ذهبي"
    override val presetDaylightStudio: String = "كلاسيكي نهاري"
    override val themeStyleLabel: String = "نمط التصميم وشكل البطاقات"
    override val styleClassic: String = "كلاسيكي"
    override val styleClassicDesc: String = "بطاقات متوازنة وحادة"
    override val styleGlass: String = "زجاجي"
    override val styleGlassDesc: String = "ألواح كريستالية دائرية"
    override val styleCinematic: String = "سينمائي"
    override val styleCinematicDesc: String = "أسود مسرحي وزوايا حادة"
    override val styleSport: String = "رياضي"
    override val styleSportDesc: String = "بطاقات بث بزاوية مشطوفة"

    override val colorRed: String = "الأحمر"
    override val colorBlue: String = "الأزرق"
    override val colorGreen: String = "الأخضر"
    override val colorPurple: String = "البنفسجي"
    override val colorGold: String = "الذهبي"
    override val playerSettingsSection: String = "إعدادات مشغل الفيديو"
    override val streamFormatLabel: String = "صيغة البث المباشر"
    /**
     * Three Latin format names separated by slashes appear inside Arabic parentheses. They form
     * one left-to-right run that the bidirectional algorithm places within the right-to-left
     * sentence.
     */
    override val streamFormatAutoTitle: String = "تحويل تلقائي ذكي (HLS / MPEG-TS / MP4)"
    override val streamFormatAutoDesc: String = "يكتشف المشغل الصيغة تلقائياً ويحوّل فوراً في الخلفية للصيغة البديلة عند أي تقطيع أو فشل."
    override val bufferProfileLabel: String = "التخزين المؤقت (Buffer)"
    override val bufferFast: String = "تشغيل سريع"
    override val bufferBalanced: String = "متوازن"
    override val bufferStable: String = "ثبات عالٍ"
    override val autoReconnectLabel: String = "إعادة الاتصال التلقائي عند الانقطاع"
    override val aspectRatioLabel: String = "أبعاد العرض الافتراضية"
    override val defaultFullscreenLabel: String = "تشغيل القنوات بملء الشاشة تلقائياً"
    override val aspectFit: String = "ملائمة"
    /**
     * This value is the same text as fullscreen further down. The aspect-ratio option and the
     * fullscreen control stay independent properties that merely share wording at present.
     */
    override val aspectFill: String = "ملء الشاشة"
    override val aspectZoom: String = "تكبير"
    override val accountSection: String = "معلومات الحساب والاشتراك"
    override val statusLabel: String = "حالة الحساب"
    override val activeStatus: String = "نشط"
    override val inactiveStatus: String = "غير نشط"
    override val expiredStatus: String = "منتهي"
    override val expiresOnLabel: String = "تاريخ انتهاء الاشتراك"
    override val unlimitedExpiry: String = "غير محدود"
    override val serverConnectionStatusLabel: String = "حالة الاتصال بالسيرفر"
    override val connectedLabel: String = "متصل"
    override val disconnectedLabel: String = "غير متصل"
    override val lastUpdatedLabel: String = "آخر تحديث ناجح"
    override val neverUpdatedLabel: String = "لم يتم التحديث بعد"
    override val connectionsLabel: String = "الاتصالات"
    override val protocolLabel: String = "بروتوكول الاتصال"
    override val refreshContent: String = "تحديث المحتوى يدوياً"
    override val refreshingContent: String = "جارٍ تحديث المحتوى..."
    override val contentUpdated: String = "تم تحديث محتوى السيرفر بنجاح"
    override val logout: String = "تسجيل الخروج"
    override val logoutConfirmTitle: String = "تأكيد تسجيل الخروج"
    override val logoutConfirmMessage: String = "هل أنت متأكد من رغبتك في تسجيل الخروج من حسابك في VAR TV؟"
    override val subtitleLabel: String = "الترجمة"
    override val fullscreen: String = "ملء الشاشة"
    override val exitFullscreen: String = "تصغير الشاشة"
    override val screenSizeLabel: String = "حجم الشاشة"
    override val reconnecting: String = "جارٍ إعادة الاتصال بالبث..."
    override val volumeLabel: String = "الصوت"
    override val mute: String = "كتم"
    override val unmute: String = "إلغاء الكتم"
    override val noTracksAvailable: String = "لا توجد ملفات ترجمة متوفرة"
    override val releaseYear: String = "سنة الإنتاج"
    override val durationLabel: String = "المدة"
    override val genreLabel: String = "التصنيف"
    override val castLabel: String = "طاقم العمل"
    override val directorLabel: String = "الإخراج"

    /**
     * This text differs from downloadingLabel only by its trailing ellipsis. The two are separate
     * properties, so editing one leaves the other unchanged.
     */
    override val loading: String = "جارٍ التحميل..."
    override val errNoInternet: String = "لا يوجد اتصال بالإنترنت. يتم عرض البيانات المحفوظة محلياً."
    override val errTimeout: String = "انتهت مهلة الاتصال بالسيرفر. يرجى المحاولة لاحقاً."
    /**
     * The two URL schemes are quoted literally inside the Arabic sentence. They remain
     * left-to-right runs and should not be translated when editing the message.
     */
    override val errInvalidUrl: String = "رابط السيرفر غير صالح. أدخل رابطاً يبدأ بـ https:// أو http://."
    /**
     * The message quotes an endpoint path and the status code 404 as plain text. If the API path
     * used for requests differs, this message will still show the path written here.
     */
    override val errEndpointNotFound: String = "واجهة الـ API (/player_api.php) غير مفعلة على هذا الرابط (خطأ 404). افتح إعدادات اتصال السيرفر لإدخال رابط البوابة والمنفذ الصحيح أو رابط M3U."
    override val errInvalidCredentials: String = "اسم المستخدم أو كلمة المرور غير صحيحة."
    override val errSubscriptionExpired: String = "انتهت صلاحية اشتراكك. يرجى تجديد الاشتراك لمتابعة المشاهدة."
    override val errAccountDisabled: String = "تم إيقاف أو حظر هذا الحساب من قِبل مزود الخدمة."
    override val errServerError: String = "حدث خطأ في السيرفر. يرجى التحقق من توفر الخدمة."
    override val errInvalidPlaylist: String = "رابط قائمة M3U غير صالح أو لا يحتوي على قنوات."
    override val errEmptyFields: String = "يرجى إدخال اسم المستخدم وكلمة المرور."
    override val errLocalFileMissing: String = "الملف المحمّل غير موجود على الجهاز. يرجى إعادة التحميل."
    override val audioTrackLabel: String = "الصوت / المعلق"
    override val noAudioTracksAvailable: String = "المسار الصوتي الافتراضي فقط"
    override val subtitlesOffLabel: String = "إيقاف الترجمة"
    override val subtitleSizeLabel: String = "حجم خط الترجمة"
    override val subtitleSizeSmall: String = "صغير"
    override val subtitleSizeMedium: String = "متوسط"
    override val subtitleSizeLarge: String = "كبير"
    override val subtitleColorLabel: String = "لون الترجمة"
    override val subtitleColorWhite: String = "أبيض"
    override val subtitleColorYellow: String = "أصفر"
    override val subtitleColorCyan: String = "سماوي"
    override val subtitleColorGreen: String = "أخضر"
    override val subtitleBackgroundLabel: String = "خلفية الترجمة"
    override val subtitleBgTransparent: String = "شفافة"
    override val subtitleBgDark: String = "داكنة"
    override val subtitleFontLabel: String = "نوع خط الترجمة"
    /**
     * This is the only subtitle font option whose value is a Latin font family name, left
     * untranslated, while the options after it are Arabic descriptions.
     */
    override val subtitleFontCairo: String = "Cairo"
    override val subtitleFontDefault: String = "افتراضي"
    override val subtitleFontBold: String = "عريض"
    override val subtitleFontLightItalic: String = "خفيف مائل"
    override val subtitlePreviewSample: String = "معاينة شكل الترجمة المباشرة"
    override val subtitleApplyButton: String = "موافق"
    override val epgNowPlaying: String = "يُعرض الآن"
    override val epgUpNext: String = "التالي"
    override val epgUnavailable: String = "دليل البرامج غير متوفر حالياً"
    override val pictureInPictureLabel: String = "صورة داخل صورة"

    /**
     * The reminder lead time of 10 minutes is written directly into this value and into
     * matchReminderSetToast and matchReminderNotificationTitle. Changing the lead time means
     * editing the number in all three strings.
     */
    override val setMatchReminder: String = "تذكير قبل 10 دقائق"
    override val cancelMatchReminder: String = "إلغاء التذكير"
    override val matchReminderSetToast: String = "تم ضبط التذكير قبل انطلاق المباراة بـ 10 دقائق"
    override val matchReminderCanceledToast: String = "تم إلغاء تذكير المباراة"
    override val matchReminderNotificationTitle: String = "تبدأ المباراة بعد 10 دقائق!"
    override val matchReminderNotificationBody: String = "اضغط لفتح جدول المباريات واختيار القناة الناقلة."
    override val matchReminderPermissionNeeded: String = "يرجى السماح بالإشعارات لتفعيل تنبيهات المباريات."
    override val speedTestSection: String = "فحص سرعة الإنترنت الذكي"
    /**
     * The description embeds Latin unit and term tokens in parentheses. Like the other mixed
     * strings, their on-screen order within the Arabic text is left to the bidirectional
     * algorithm.
     */
    override val speedTestDesc: String = "يقيس سرعة التحميل الفعلية (Mbps) وزمن الاستجابة (Ping) عبر سيرفرات سريعة لاختيار جودة البث الأنسب."
    override val startSpeedTest: String = "بدء فحص السرعة"
    override val testingSpeed: String = "جارٍ قياس السرعة والبينج..."
    /**
     * Together with speedResultMbps, speedPingUnitMs below holds only a unit word. The measured
     * number is not part of either string and must be joined by the caller.
     */
    override val speedResultMbps: String = "ميجابت/ث"
    override val speedPingLabel: String = "البينج (Ping)"
    override val speedPingUnitMs: String = "مللي ثانية"
    override val speedRecommendTower: String = "التوصية: إنترنت أبراج (SD) لتشغيل مستقر بدون تقطيع."
    override val speedRecommendFiber: String = "التوصية: كيبل ضوئي (FHD / 4K) لأعلى دقة ووضوح."
    override val applyTowerSdRecommendation: String = "تفعيل وضع إنترنت أبراج (SD)"
    override val applyFiberRecommendation: String = "تفعيل وضع كيبل ضوئي (FHD/4K)"
    override val recommendationApplied: String = "تم تطبيق الإعداد الموصى به بنجاح"
    override val speedTestFailed: String = "تعذر قياس السرعة. تحقق من اتصالك بالإنترنت وحاول مجدداً."

    /**
     * renewSubscriptionButton below has exactly the same text. Keeping two properties lets the
     * dialog title and the button label be worded differently later.
     */
    override val renewSubscriptionTitle: String = "تجديد الاشتراك والتواصل"
    override val renewSubscriptionSubtitle: String = "امسح رمز QR بكاميرا هاتفك أو اضغط على فتح الرابط للتواصل المباشر مع الدعم."
    override val renewSubscriptionButton: String = "تجديد الاشتراك والتواصل"
    /**
     * Both service names are written in Arabic script, unlike the Latin tokens kept elsewhere in
     * this object.
     */
    override val renewViaWhatsapp: String = "واتساب"
    override val renewViaTelegram: String = "تليجرام"
    override val openSupportLink: String = "فتح الرابط"
    override val scanQrWithPhoneHint: String = "وجّه كاميرا هاتفك نحو رمز QR للتواصل السريع"

    override val updateAvailableTitle: String = "يتوفر تحديث جديد لتطبيق VAR TV"
    /**
     * This value and updateOptionalSubtitle are two alternative texts for the same prompt. Nothing
     * in this object chooses between them, so the caller must pick one based on whether the update
     * is forced.
     */
    override val updateForceSubtitle: String = "هذا التحديث إلزامي للاستمرار بالمشاهدة بأفضل أداء."
    override val updateOptionalSubtitle: String = "تتوفر نسخة أحدث تحتوي على تحسينات وإضافات جديدة."
    override val updateNowButton: String = "تحديث الآن"
    override val updateLaterButton: String = "لاحقاً"
    override val updateDownloading: String = "جارٍ تحميل التحديث..."
    /**
     * The hint repeats the app name literally, as noted at appName, and refers to a system
     * permission only by description. It holds no link or setting name that would change with the
     * platform.
     */
    override val updateInstallPermissionHint: String = "اسمح بتثبيت التطبيقات من VAR TV في الإعدادات ثم اضغط تحديث الآن."
    override val updateChangelogLabel: String = "ما الجديد في هذا التحديث"
    override val announcementBadge: String = "إعلان"
}
