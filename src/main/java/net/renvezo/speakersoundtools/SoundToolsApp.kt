/*
 * Mirrors one boolean Xposed remote-preference flag into LiveData for the UI, reading it when the
 * service binds and writing it on request. Callbacks hop to the main thread, which alone sets
 * service and state, while preference I/O runs on a single worker thread and posts results back. A
 * result is applied only if its service is still current.
 */
package net.renvezo.speakersoundtools

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.google.android.material.color.DynamicColors
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.concurrent.Executors

class SoundToolsApp : Application() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs reads and commits in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private var service: XposedService? = null
    internal val state = MutableLiveData(State(connected = false, enabled = false))

    override fun onCreate() {
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this)
        XposedServiceHelper.registerListener(object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(bound: XposedService) {
                main.post {
                    service = bound
                    // Marking saving here makes setEnabled ignore calls until the first read
                    // finishes.
                    state.value = State(connected = false, enabled = false, saving = true)
                    worker.execute {
                        val result = runCatching {
                            // A failed read yields connected false and failed true, so writes stay
                            // blocked until a new bind.
                            bound.getRemotePreferences(CONFIG).getBoolean(ALLOW_SPEAKER_TOGGLE, false)
                        }
                        main.post {
                            // Results from a service that has since been replaced are dropped.
                            if (service === bound) {
                                state.value = State(
                                    connected = result.isSuccess,
                                    enabled = result.getOrDefault(false),
                                    failed = result.isFailure,
                                )
                            }
                        }
                    }
                }
            }

            override fun onServiceDied(dead: XposedService) {
                main.post {
                    // A death reported for an already replaced service leaves the newer binding
                    // untouched.
                    if (service === dead) {
                        service = null
                        state.value = State(connected = false, enabled = false)
                    }
                }
            }
        })
    }

    internal fun setEnabled(enabled: Boolean) {
        val bound = service ?: return
        val oldState = state.value ?: return
        // Rejecting calls while disconnected or saving keeps at most one commit in flight.
        if (!oldState.connected || oldState.saving) return
        // The UI shows the new value at once and reverts below if the commit fails.
        state.value = oldState.copy(enabled = enabled, saving = true, failed = false)
        worker.execute {
            val committed = runCatching {
                bound.getRemotePreferences(CONFIG).edit()
                    .putBoolean(ALLOW_SPEAKER_TOGGLE, enabled)
                    .commit()
            }.getOrDefault(false)
            main.post {
                if (service === bound) {
                    state.value = State(
                        connected = true,
                        enabled = if (committed) enabled else oldState.enabled,
                        failed = !committed,
                    )
                }
            }
        }
    }

    internal data class State(
        val connected: Boolean,
        val enabled: Boolean,
        val saving: Boolean = false,
        val failed: Boolean = false,
    )
}
