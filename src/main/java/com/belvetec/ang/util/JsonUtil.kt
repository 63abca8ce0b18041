package com.belvetec.ang.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    /**
     * Null for empty input; malformed JSON throws, so a caller can tell a broken value from a
     * missing one.
     */
    fun <T> fromJson(json: String, cls: Class<T>): T? = gson.fromJson(json, cls)
}
