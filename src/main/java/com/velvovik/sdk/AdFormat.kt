package com.velvovik.sdk

/** The ad formats; typeIndex() is the index of per-format arrays. */
enum class AdFormat(private val label: String) {
    BANNER("Banner"),
    MEDIUM_RECTANGLE("MediumRectangle"),
    INTERSTITIAL("Interstitial"),
    REWARDED("Rewarded"),
    APP_OPEN("AppOpen"),
    NATIVE("Native");

    fun typeIndex(): Int = ordinal

    fun typeName(): String = label

    companion object {
        @JvmStatic
        fun byName(name: String): AdFormat? = values().firstOrNull { it.label.equals(name, true) }
    }
}
