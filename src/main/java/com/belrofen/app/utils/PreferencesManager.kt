/*
 * Wraps a private SharedPreferences file that holds the first-launch flag.
 */
package com.belrofen.app.utils

import android.content.Context

/**
 * App-wide flags kept in a private preferences file.
 */
class PreferencesManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as true, so a fresh install, or one whose data was cleared, starts with
     * onboarding.
     */
    fun isFirstLaunch(): Boolean = prefs.getBoolean(KEY_FIRST_LAUNCH, true)

    fun setFirstLaunchCompleted() {
        // apply saves in the background, but isFirstLaunch returns false straight away.
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
    }

    companion object {
        private const val PREF_NAME = "belrofen_prefs"
        private const val KEY_FIRST_LAUNCH = "first_launch"
    }
}
