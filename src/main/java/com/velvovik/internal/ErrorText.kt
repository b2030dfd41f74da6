package com.velvovik.internal

object ErrorText {
    /** Appends the throwable's class and message to the prefix in [sb] and returns the text. */
    @JvmStatic
    fun format(error: Throwable, sb: StringBuilder): String {
        sb.append(error.javaClass.simpleName)
        error.message?.let { sb.append(": ").append(it) }
        return sb.toString()
    }
}
