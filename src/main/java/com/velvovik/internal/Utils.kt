package com.velvovik.internal

import java.security.MessageDigest
import org.json.JSONObject

object Utils {
    /** MD5 of the text as lower case hex. */
    @JvmStatic
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The class of that name, or null when it is not on the class path. */
    @JvmStatic
    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: ClassNotFoundException) {
        null
    }

    /** The strings of the array under [key], or null when there is none. */
    @JvmStatic
    fun getStringArray(json: JSONObject, key: String): Array<String>? {
        val array = json.optJSONArray(key) ?: return null
        return Array(array.length()) { array.optString(it) }
    }
}
