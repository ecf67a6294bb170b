/*
 * Prints the app's screen and the Dolby UI's answers at each step: opened, service bound, the
 * module loaded in the DOLBY_UI process, switch flipped, and saved. screen reads the status line,
 * the switch state and everything in the remote CONFIG group. dolby switches Moto audio on through
 * the hooked AudioRepository. It then reports both getters and whether the snapshot key survived.
 */
package net.renvezo.speakersoundtools

import com.motorola.dolby.dolbyui.DsDolbySettings
import com.motorola.dolby.dolbyui.audio.AudioConsts
import com.motorola.dolby.dolbyui.core.preference.PreferenceProvider
import com.motorola.dolby.dolbyui.core.repository.AudioRepository
import io.github.libxposed.api.XposedFramework
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication

// The example that the README starts (not a test): Robolectric plays Android, the stand-ins play
// the Xposed framework and the Dolby UI, and each step prints what the app and the Dolby UI show.
@RunWith(RobolectricTestRunner::class)
class SpeakerDemo {
    @Test
    fun run() {
        val framework = XposedFramework(app)
        installDolbyUi()
        val activity = launch()
        fun screen(step: String) = println(
            "App, $step: ${activity.status}; switch checked=${activity.toggle.isChecked} " +
                "enabled=${activity.toggle.isEnabled}; stored ${framework.remotePreferences(CONFIG).all}"
        )
        fun dolby(mode: String) {
            // The snapshot is checked right after this call, so the hooks' handling of it shows in
            // the printout.
            framework.call(AudioRepository(app), "setMotoAudioEnabled", true)
            val snapshot = app.getSharedPreferences(AudioConsts.SHARED_PREFERENCES_AUDIO, 0)
                .contains(AudioConsts.KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE)
            println(
                "Dolby UI, $mode: always on for loudspeaker=" +
                    "${framework.call(PreferenceProvider(app), "getDolbyAlwaysOnForLoudspeaker")}, always-active " +
                    "feature=${framework.call(DsDolbySettings(), "isDolbyAlwaysActiveFeatureEnabled", app)}, " +
                    "snapshot kept after Moto audio on=$snapshot"
            )
        }
        screen("opened")
        framework.bindService()
        settle()
        screen("service bound")
        ShadowApplication.setProcessName(DOLBY_UI)
        // The process name is set first, and the app's own class loader supplies the stub Dolby
        // classes.
        framework.loadModules(DOLBY_UI, app.classLoader)
        dolby("automatic")
        activity.toggle.performClick()
        // Printed before settle, so this shows the save still pending. The next print, after
        // settle, shows the stored value.
        screen("switch flipped")
        settle()
        screen("saved")
        dolby("manual")
    }
}
