/*
 * Stores one boolean flag in AppPreferences: grant sets it to true and isUnlocked reads it,
 * defaulting to false. Nothing here clears it.
 */
package app.audio.files

import android.content.Context
import preferences.AppPreferences

/**
 * Keeps the colour-theme unlock that a watched rewarded ad grants.
 */
object RewardStore {
    private const val THEMES_UNLOCKED_KEY = "rewarded_themes_unlocked"

    fun grant(context: Context) {
        AppPreferences.getInstance(context).putBoolean(THEMES_UNLOCKED_KEY, true)
    }

    fun isUnlocked(context: Context): Boolean =
        AppPreferences.getInstance(context).getBoolean(THEMES_UNLOCKED_KEY, false)
}
