/*
 * Keeps the activation flag and the PIN in one private preferences file named "auth". Writes use
 * apply, so they reach memory at once and reach disk in the background.
 */
package com.elmetro.mamaapp

import android.content.Context

/** Activation flag and PIN, kept in the app's private preferences. */
object AuthPrefs {

    private fun prefs(context: Context) = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun hasPin(context: Context): Boolean = prefs(context).contains("pin")

    fun setActivated(context: Context) = prefs(context).edit().putBoolean("activated", true).apply()

    fun savePin(context: Context, pin: String) = prefs(context).edit().putString("pin", pin).apply()

    fun getPin(context: Context): String? = prefs(context).getString("pin", null)
}
