package com.velvovik.internal

import org.json.JSONObject

/**
 * A small streaming JSON writer. Scopes on its stack: 3 an empty object, 4 an object waiting for
 * the value of a written name, 5 a non-empty object.
 */
class JsonWriter {
    val buffer = StringBuilder()
    private val scopes = ArrayList<Int>()

    fun begin(scope: Int, open: String) {
        beforeValue()
        scopes.add(scope)
        buffer.append(open)
    }

    fun name(name: String) {
        val top = scopes.size - 1
        if (scopes[top] == 5) buffer.append(',')
        scopes[top] = 4
        buffer.append(JSONObject.quote(name)).append(':')
    }

    fun value(value: String) = string(value)

    fun string(value: String) {
        beforeValue()
        buffer.append(JSONObject.quote(value))
    }

    fun number(value: Number) {
        beforeValue()
        buffer.append(value)
    }

    /** Closes the scope opened as [empty] (it may have become [nonEmpty]) with [close]. */
    fun end(close: String, empty: Int, nonEmpty: Int) {
        val scope = scopes.removeAt(scopes.size - 1)
        check(scope == empty || scope == nonEmpty) { "Nesting problem" }
        buffer.append(close)
    }

    private fun beforeValue() {
        if (scopes.isNotEmpty() && scopes[scopes.size - 1] == 4) scopes[scopes.size - 1] = 5
    }
}
