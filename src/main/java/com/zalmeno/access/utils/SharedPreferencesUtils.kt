/*
 * Short helpers for preference reads and writes. Each write opens its own editor and applies it
 * asynchronously. putAny stores Boolean, Int, Long and Float natively.
 */
package com.zalmeno.access.utils

import android.content.SharedPreferences

fun SharedPreferences.getValue(key: String): String? = getString(key, null)

fun SharedPreferences.putAny(key: String, value: Any) {
    edit().apply {
        // Any other type is stored as its toString() text, so reading it back needs getString.
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            else -> putString(key, value.toString())
        }
    }.apply()
}

infix fun SharedPreferences.remove(key: String) {
    edit().remove(key).apply()
}
