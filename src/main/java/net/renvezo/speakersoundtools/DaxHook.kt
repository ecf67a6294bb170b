/*
 * Inside the Dolby UI's main process, this Xposed module intercepts the reads of the loudspeaker
 * 'always active' setting and two repository setters, and checks a remote preference flag on every
 * call. onPackageReady installs the hooks once. install loads the UI's classes by reflection,
 * makes two boolean getters return false in manual mode, and makes two setters delete a saved
 * active-mode key from the UI's own SharedPreferences. A successful install stores its class
 * loader, which is passed across hot reloads so the new instance installs its hooks before the old
 * ones are removed.
 */
package net.renvezo.speakersoundtools

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

private const val TAG = "SpeakerSoundTools"
private const val DAX_SERVICE = "com.dolby.daxservice"

const val CONFIG = "speaker-dolby"
const val DOLBY_UI = "com.motorola.dolby.dolbyui"
const val ALLOW_SPEAKER_TOGGLE = "speaker_off"

// Hooks the Dolby settings UI. In manual mode it reports "always on for
// loudspeaker" as off and drops the saved automatic active-mode snapshot.
class DaxHook : XposedModule() {
    /**
     * Set only after every hook has installed; a non-null value marks this instance as active in
     * the Dolby UI and is the state onHotReloading hands over.
     */
    private var uiLoader: ClassLoader? = null

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        // isFirstPackage stops a second install when other packages load into the same process,
        // and the process-name check skips the package's other processes.
        if (!param.isFirstPackage || param.packageName != DOLBY_UI) return
        if (Application.getProcessName() != DOLBY_UI) return
        install(param.classLoader)
    }

    override fun onHotReloading(param: XposedModuleInterface.HotReloadingParam): Boolean {
        val classLoader = uiLoader
        if (classLoader == null) {
            // With no stored loader, hot reload is accepted only in the Dolby service process;
            // every other process refuses it by returning false.
            if (Application.getProcessName() != DAX_SERVICE) return false
        } else {
            param.setSavedInstanceState(classLoader)
        }
        return true
    }

    override fun onHotReloaded(param: XposedModuleInterface.HotReloadedParam) {
        if (Application.getProcessName() == DAX_SERVICE) {
            // The old hooks are removed first, and then a Runnable at index 2 of a saved array, if
            // there is one, is posted to run on the main thread.
            val restore = param.savedInstanceState as? Array<*>
            param.oldHookHandles.forEach(XposedInterface.HookHandle::unhook)
            (restore?.getOrNull(2) as? Runnable)
                ?.let { Handler(Looper.getMainLooper()).post(it) }
            return
        }
        // Without a saved loader nothing is installed and the old hooks stay in place.
        val classLoader = param.savedInstanceState as? ClassLoader ?: return
        // The new hooks go in before the old ones are removed, so a failed install leaves the
        // previous hooks working.
        if (!install(classLoader)) return
        param.oldHookHandles.forEach(XposedInterface.HookHandle::unhook)
    }

    private fun install(classLoader: ClassLoader): Boolean {
        // Collects handles as each hook succeeds so the failure branch can undo a partial install.
        val installed = mutableListOf<XposedInterface.HookHandle>()
        return runCatching {
            // Read on each hooked call through manualMode, so changing the flag takes effect
            // without reinstalling.
            val config = getRemotePreferences(CONFIG)
            val preferenceProvider = classLoader.loadClass(
                "com.motorola.dolby.dolbyui.core.preference.PreferenceProvider"
            )
            val dolbySettings = classLoader.loadClass(
                "com.motorola.dolby.dolbyui.DsDolbySettings"
            )
            val audioRepository = classLoader.loadClass(
                "com.motorola.dolby.dolbyui.core.repository.AudioRepository"
            )
            val contextField = audioRepository.getDeclaredField("context").apply { isAccessible = true }
            val audioConsts = classLoader.loadClass(
                "com.motorola.dolby.dolbyui.audio.AudioConsts"
            )
            // The preferences file name and key come from the UI's own constants, read through
            // static fields.
            val sharedPrefs = audioConsts.getField("SHARED_PREFERENCES_AUDIO")
                .get(null) as String
            val sharedPrefsKey = audioConsts
                .getField("KEY_DOLBY_ACTIVE_MODE_PREVIOUS_STATE")
                .get(null) as String

            listOf(
                preferenceProvider.getDeclaredMethod("getDolbyAlwaysOnForLoudspeaker"),
                dolbySettings.getDeclaredMethod(
                    "isDolbyAlwaysActiveFeatureEnabled",
                    Context::class.java,
                ),
            ).forEach { method ->
                check(method.returnType == java.lang.Boolean.TYPE)
                // The check above makes install fail unless the method returns a primitive
                // boolean, because the interceptor substitutes false. In manual mode the original
                // method is skipped; otherwise its own result is returned.
                installed += hook(method)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                    .intercept { chain ->
                        if (manualMode(config)) false else chain.proceed()
                    }
            }

            installed += hook(
                audioRepository.getDeclaredMethod(
                    "setDolbyAlwaysActiveForInternalSpeakers",
                    Context::class.java,
                    java.lang.Boolean.TYPE,
                )
            )
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    if (
                        manualMode(config) &&
                        chain.getArg(1) == false
                    ) {
                        // Arg 1 is the requested state; only a request to turn it off in manual
                        // mode clears the snapshot, and this happens before the original setter
                        // runs.
                        discardAutomaticSnapshot(
                            sharedPrefs,
                            sharedPrefsKey,
                            chain.getArg(0) as Context,
                        )
                    }
                    chain.proceed()
                }

            installed += hook(
                audioRepository.getDeclaredMethod("setMotoAudioEnabled", java.lang.Boolean.TYPE)
            )
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept { chain ->
                    val result = chain.proceed()
                    // Runs after the original and only when it returned true; the context is read
                    // from the repository's private field, and a null or non-Context value skips
                    // the cleanup.
                    if (result == true && manualMode(config)) {
                        (contextField.get(chain.thisObject) as? Context)?.let {
                            discardAutomaticSnapshot(
                                sharedPrefs,
                                sharedPrefsKey,
                                it,
                            )
                        }
                    }
                    result
                }

            // Stored only after every hook has succeeded, so a partial install never becomes the
            // state passed to a reload.
            uiLoader = classLoader
            Log.i(TAG, "Dolby speaker toggle hook ready")
            true
        }.getOrElse { throwable ->
            installed.forEach { runCatching(it::unhook) }
            Log.w(TAG, "Unsupported Dolby settings screen", throwable)
            false
        }
    }

    /**
     * Defaults to false, meaning automatic mode, when the flag has never been written.
     */
    private fun manualMode(config: SharedPreferences): Boolean =
        config.getBoolean(ALLOW_SPEAKER_TOGGLE, false)

    private fun discardAutomaticSnapshot(
        sharedPrefs: String,
        sharedPrefsKey: String,
        context: Context,
    ) {
        // The contains check skips the edit when the key is already absent.
        val preferences = context.getSharedPreferences(sharedPrefs, Context.MODE_PRIVATE)
        if (preferences.contains(sharedPrefsKey)) {
            preferences.edit().remove(sharedPrefsKey).apply()
        }
    }
}
