/*
 * Ties each supported language to the code that selects it.
 */
package com.galvivo.core.configuration

/** Languages the library has texts for; [value] is the standard language code. */
enum class HiveLanguage(val value: String) {
    LanguageAR("ar"),
    LanguageDE("de"),
    LanguageEN("en"),
    LanguageES("es"),
    LanguageFR("fr"),
    LanguageIN("in"),
    LanguageIT("it"),
    LanguageJA("ja"),
    LanguageKO("ko"),
    LanguagePT("pt"),
    LanguageRU("ru"),
    LanguageTH("th"),
    LanguageTR("tr"),
    LanguageVI("vi"),
    LanguageZHS("zh-hans"),
    LanguageZHT("zh-hant");

    companion object {
        /**
         * The match is exact and case-sensitive: "zh-hans" finds LanguageZHS, but "ZH-HANS", "zh"
         * or "" fall back to LanguageEN.
         */
        fun getEnum(value: String): HiveLanguage = values().firstOrNull { it.value == value } ?: LanguageEN
    }
}
