// Stand-in for Motorola's Dolby settings app (com.motorola.dolby.dolbyui): see AudioConsts.
package com.motorola.dolby.dolbyui.core.repository

import android.content.Context
import com.motorola.dolby.dolbyui.audio.AudioConsts

class AudioRepository(private val context: Context) {
    fun setDolbyAlwaysActiveForInternalSpeakers(context: Context, enabled: Boolean) =
        save(context, AudioConsts.KEY_ALWAYS_ACTIVE, enabled)

    fun setMotoAudioEnabled(enabled: Boolean) = save(context, "moto_audio", enabled)

    /** Switching a mode on saves the always-active setting it had before, to restore it later. */
    private fun save(context: Context, key: String, enabled: Boolean): Boolean {
        val preferences = context.getSharedPreferences(AudioConsts.SHARED_PREFERENCES_AUDIO, Context.MODE_PRIVATE)
        val previous = preferences.getBoolean(AudioConsts.KEY_ALWAYS_ACTIVE, true)
        val editor = preferences.edit().putBoolean(key, enabled)
        if (enabled) editor.putBoolean(AudioConsts.KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE, previous)
        return editor.commit()
    }
}
