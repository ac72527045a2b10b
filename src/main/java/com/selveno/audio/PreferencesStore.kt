/*
 * Keeps string values in an app-private SharedPreferences file. Missing keys read as an empty
 * string.
 */
package com.selveno.audio

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("3a0a4f46-cf91-4784-a874", Context.MODE_PRIVATE)

    fun loadValue(key: String): String {
        return preferences.getString(key, "").orEmpty()
    }

    fun saveValue(key: String, value: String) {
        with(preferences.edit()) {
            putString(key, value)
            // apply updates the in-memory values at once and writes them to disk in the
            // background.
            apply()
        }
    }
}
