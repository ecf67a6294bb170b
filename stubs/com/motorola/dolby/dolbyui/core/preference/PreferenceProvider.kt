// Stand-in for Motorola's Dolby settings app (com.motorola.dolby.dolbyui): see AudioConsts.
package com.motorola.dolby.dolbyui.core.preference

import android.content.Context
import com.motorola.dolby.dolbyui.audio.AudioConsts

class PreferenceProvider(private val context: Context) {
    fun getDolbyAlwaysOnForLoudspeaker() =
        context.getSharedPreferences(AudioConsts.SHARED_PREFERENCES_AUDIO, Context.MODE_PRIVATE)
            .getBoolean(AudioConsts.KEY_ALWAYS_ACTIVE, true)
}
