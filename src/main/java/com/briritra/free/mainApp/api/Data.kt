package com.briritra.free.mainApp.api

/**
 * Gson shapes of the two files that the API serves: the app config and the server list.
 */
class Data {
    data class AppConfig(val status: Int? = null, val adConfig: AdConfig? = null, val versionConfig: VersionConfig? = null)

    data class AdConfig(val dcAfter: Int? = null)

    data class VersionConfig(val shareText: String? = null, val personalAd: PersonalAd? = null)

    data class PersonalAd(
        val switch: Boolean? = null,
        val lastVersion: Int? = null,
        val url: String? = null,
        val title: String? = null,
        val titleFa: String? = null,
        val desc: String? = null,
        val descFa: String? = null,
        val button: String? = null,
        val buttonFa: String? = null,
        val image: String? = null
    )

    data class ParsedConfig(val categories: List<ParsedCategory>? = null)

    data class ParsedCategory(val name: String? = null, val visible: Boolean? = null, val configs: List<StrConfig>? = null)

    /** decrypted is the config text as served: an OpenVPN config, a V2Ray share link or file://. */
    data class StrConfig(val name: String? = null, val img: String? = null, val decrypted: String? = null)
}
