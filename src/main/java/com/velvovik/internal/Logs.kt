package com.velvovik.internal

import android.util.Log

object Logs {
    /** Prints [message] with its [detail] at the given Log priority under [tag]. */
    @JvmStatic
    fun print(message: String, detail: String, priority: Int, tag: String) {
        Log.println(priority, tag, message + detail)
    }
}
