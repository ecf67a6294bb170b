// Stand-in for the Xposed framework's app-side service (io.github.libxposed:service, not served
// here): only the members that SoundToolsApp calls. XposedFramework binds and kills the services.
package io.github.libxposed.service

import android.os.DeadObjectException
import io.github.libxposed.api.XposedFramework

class XposedService internal constructor(private val framework: XposedFramework) {
    /** False once the framework side is gone: every call throws, as on a dead binder. */
    @Volatile var alive = true

    fun getRemotePreferences(group: String) =
        if (alive) framework.remotePreferences(group) else throw DeadObjectException()
}

object XposedServiceHelper {
    internal val listeners = mutableListOf<OnServiceListener>()

    fun registerListener(listener: OnServiceListener) {
        listeners += listener
    }

    interface OnServiceListener {
        fun onServiceBind(service: XposedService)

        fun onServiceDied(service: XposedService)
    }
}
