/*
 * Tests the module's hooks in the Dolby UI process under Robolectric. The XposedFramework stub
 * creates the module entries with loadModules, routes each hooked method through its interceptors
 * with call, and keeps the ALLOW_SPEAKER_TOGGLE flag that manual writes in its remote preferences.
 * Every test runs in the DOLBY_UI process set by the @Before step. answers reads the two hooked
 * getters, and snapshot shows whether the Dolby UI kept its pre-mode always-active state. The hot
 * reload tests check that old hooks go away only once a new instance has installed its own.
 */
package net.renvezo.speakersoundtools

import android.content.Context
import android.os.Looper
import android.util.Log
import com.motorola.dolby.dolbyui.DsDolbySettings
import com.motorola.dolby.dolbyui.audio.AudioConsts
import com.motorola.dolby.dolbyui.core.preference.PreferenceProvider
import com.motorola.dolby.dolbyui.core.repository.AudioRepository
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog

/** The Dolby UI's class loader, with [swapped] classes replaced or, where null, missing. */
class DolbyLoader(private val swapped: Map<String, Class<*>?> = emptyMap()) :
    ClassLoader(DolbyLoader::class.java.classLoader) {
    /**
     * A name in the map gives its mapped class, or ClassNotFoundException when it is mapped to
     * null; the `in` check keeps a null entry apart from an absent one. Every other name goes to
     * the parent, the test's own loader, which holds the stub Dolby classes. The map is read on
     * every lookup, so later edits to a mutable map change what this loader finds.
     */
    override fun loadClass(name: String, resolve: Boolean): Class<*> =
        if (name in swapped) swapped[name] ?: throw ClassNotFoundException(name) else super.loadClass(name, resolve)
}

/**
 * Has the name and parameters of DsDolbySettings' method but returns an Int, 1, instead of a
 * Boolean. When it is loaded in its place, the test expects no hooks to install.
 */
class OtherSettings {
    fun isDolbyAlwaysActiveFeatureEnabled(context: Context) = 1
}

/**
 * Has AudioRepository's two method names, but the setter does nothing, and setMotoAudioEnabled
 * returns false, as a failed commit would, without touching any preferences.
 */
class FailingAudio(private val context: Context) {
    fun setDolbyAlwaysActiveForInternalSpeakers(context: Context, enabled: Boolean) {}

    fun setMotoAudioEnabled(enabled: Boolean) = false
}

@RunWith(RobolectricTestRunner::class)
class DaxHookTest {
    private val framework = XposedFramework(app)
    private val provider = PreferenceProvider(app)
    /**
     * The Dolby UI's own preference file, where the AudioRepository stub writes the snapshot key
     * whenever a mode is switched on.
     */
    private val snapshot = app.getSharedPreferences(AudioConsts.SHARED_PREFERENCES_AUDIO, 0)

    @Before
    fun dolbyUiProcess() = ShadowApplication.setProcessName(DOLBY_UI)

    /**
     * commit() writes synchronously, so the next hooked call already sees the new flag.
     */
    private fun manual(on: Boolean) = framework.remotePreferences(CONFIG).edit().putBoolean(ALLOW_SPEAKER_TOGGLE, on).commit()

    /**
     * Both stub getters return true on their own, PreferenceProvider by default and
     * DsDolbySettings always, so any false here comes from an interceptor.
     */
    private fun answers() = listOf(
        framework.call(provider, "getDolbyAlwaysOnForLoudspeaker"),
        framework.call(DsDolbySettings(), "isDolbyAlwaysActiveFeatureEnabled", app),
    )

    private fun load(loader: ClassLoader = DolbyLoader(), packageName: String = DOLBY_UI, first: Boolean = true) =
        framework.loadModules(packageName, loader, first).single()

    @Test
    fun manualModeAnswersFalseAutomaticPassesThrough() {
        // Flipping the flag after this single load changes the answers, so the hooks read the flag
        // again on each call.
        load()
        assertEquals(listOf(true, true), answers())
        manual(true)
        assertEquals(listOf(false, false), answers())
        manual(false)
        assertEquals(listOf(true, true), answers())
    }

    @Test
    fun installsOnlyForTheFirstMatchingDolbyUiPackageInItsProcess() {
        // With manual mode on, any hook that installs would turn the answers false, so the final
        // true answers show that none of these five loads installed.
        manual(true)
        load(first = false)
        load(packageName = "com.android.settings")
        load(DolbyLoader(mapOf(AudioConsts::class.java.name to null)))
        load(DolbyLoader(mapOf(DsDolbySettings::class.java.name to OtherSettings::class.java)))
        // The DOLBY_UI package running in a secondary process, which is named by the package plus
        // a suffix.
        ShadowApplication.setProcessName("$DOLBY_UI:remote")
        load()
        assertEquals(listOf(true, true), answers())
        // Only some of the declined loads log a warning: exactly two of the five.
        assertEquals(2, ShadowLog.getLogsForTag("SpeakerSoundTools").count { it.type == Log.WARN })
    }

    @Test
    fun snapshotGoesOnlyInManualMode() {
        load()
        val repository = AudioRepository(app)
        // In automatic mode the stub's snapshot write goes through untouched.
        framework.call(repository, "setMotoAudioEnabled", true)
        assertTrue(snapshot.contains(AudioConsts.KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE))
        manual(true)
        framework.call(repository, "setDolbyAlwaysActiveForInternalSpeakers", app, true)
        load(DolbyLoader(mapOf(AudioRepository::class.java.name to FailingAudio::class.java)))
        // The call reports a failed commit, and the snapshot written earlier stays.
        framework.call(FailingAudio(app), "setMotoAudioEnabled", true)
        assertTrue(snapshot.contains(AudioConsts.KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE))
        // The stub never writes or removes the snapshot when enabled is false, so its removal here
        // comes from the hooks.
        framework.call(repository, "setDolbyAlwaysActiveForInternalSpeakers", app, false)
        assertFalse(snapshot.contains(AudioConsts.KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE))
        // The stub would write the snapshot again here; in manual mode the test expects it to be
        // gone after the call.
        framework.call(repository, "setMotoAudioEnabled", true)
        assertFalse(snapshot.contains(AudioConsts.KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE))
    }

    @Test
    fun hotReloadReplacesTheHooksOnlyWhenTheNewOnesInstall() {
        manual(true)
        val swapped = mutableMapOf<String, Class<*>?>()
        // The map starts empty but stays mutable, so the loader the first module used can be
        // broken later. The false answers show that hooks are in place after the reload.
        val new = framework.hotReload(load(DolbyLoader(swapped))).single()
        assertEquals(listOf(false, false), answers())
        swapped[AudioConsts::class.java.name] = null
        // The framework stub always creates new entries once the old instance accepts. Now
        // AudioConsts is missing for them, yet the answers stay false.
        assertTrue(framework.hotReload(new).isNotEmpty())
        assertEquals(listOf(false, false), answers())
        // Removing only the handles of `new` restores the true answers. So the first module's
        // hooks were removed by the first reload, and the third instance installed none.
        new.handles.forEach { it.unhook() }
        assertEquals(listOf(true, true), answers())
        // A module loaded for a package that is not the first one installed nothing, so it
        // declines the reload and no instance replaces it.
        assertTrue(framework.hotReload(load(first = false)).isEmpty())
    }

    @Test
    fun hotReloadInTheDaxServiceUnhooksAndPostsTheSavedRunnable() {
        ShadowApplication.setProcessName("com.dolby.daxservice")
        var ran = false
        val old = object : XposedModule() {
            override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
                // The test puts a Runnable in the third slot and expects the new instance to post
                // it to the main looper rather than run it during the reload.
                param.setSavedInstanceState(arrayOf(null, null, Runnable { ran = true }))
                return true
            }
        }
        // hook() goes through the lateinit framework, so without this it would throw. The handle
        // it returns is added to old.handles, and hotReload passes those on as oldHookHandles.
        old.framework = framework
        old.hook(PreferenceProvider::class.java.getDeclaredMethod("getDolbyAlwaysOnForLoudspeaker")).intercept { false }
        framework.hotReload(old)
        assertFalse(ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
        // The old interceptor, which answered false, has been unhooked.
        assertEquals(true, answers()[0])
    }
}
