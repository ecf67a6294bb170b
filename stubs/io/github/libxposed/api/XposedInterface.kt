// Stand-in for the Xposed framework's module API (io.github.libxposed:api, not served here): only the
// members that DaxHook calls. XposedFramework beside it does the work behind them.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Method

interface XposedInterface {
    fun getRemotePreferences(group: String): SharedPreferences

    fun hook(origin: Method): HookBuilder

    enum class ExceptionMode { PROTECTIVE }

    interface HookBuilder {
        fun setExceptionMode(mode: ExceptionMode): HookBuilder

        fun intercept(hooker: Hooker): HookHandle
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val thisObject: Any?

        fun getArg(index: Int): Any?

        /** Runs the next interceptor, and after the last one the original method. */
        fun proceed(): Any?
    }

    interface HookHandle {
        fun unhook()
    }
}

interface XposedModuleInterface {
    fun onPackageReady(param: PackageReadyParam) {}

    /** Returns whether the module accepts being replaced by its new version. */
    fun onHotReloading(param: HotReloadingParam): Boolean = false

    fun onHotReloaded(param: HotReloadedParam) {}

    interface PackageReadyParam {
        val packageName: String
        val classLoader: ClassLoader
        val isFirstPackage: Boolean
    }

    interface HotReloadingParam {
        fun setSavedInstanceState(state: Any?)
    }

    interface HotReloadedParam {
        val savedInstanceState: Any?
        val oldHookHandles: List<XposedInterface.HookHandle>
    }
}

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    internal lateinit var framework: XposedFramework
    internal val handles = mutableListOf<XposedInterface.HookHandle>()

    override fun getRemotePreferences(group: String) = framework.remotePreferences(group)

    override fun hook(origin: Method): XposedInterface.HookBuilder = framework.HookBuilder(this, origin)
}
