// Stand-in for Motorola's Dolby settings app (com.motorola.dolby.dolbyui), not here: only the
// members that DaxHook looks up, and the state they keep in the app's own preferences.
package com.motorola.dolby.dolbyui.audio

object AudioConsts {
    const val SHARED_PREFERENCES_AUDIO = "dolby_audio"
    const val KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE = "dolby_active_mode_previous_state"
    internal const val KEY_ALWAYS_ACTIVE = "dolby_always_active"
}
