/*
 * Stores an EntryTag on a view under SettingsFragment.entryTagId.
 */
package app.view

import android.view.View

fun View.setEntryTag(tag: EntryTag?) {
    setTag(SettingsFragment.entryTagId, tag)
}
