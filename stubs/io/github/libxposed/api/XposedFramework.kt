// Stand-in for the Xposed framework itself (an LSPosed-like host), which is not rebuilt here. It
// keeps the remote preferences in the given context, binds XposedService to the app, loads the
// entry classes named by META-INF/xposed/java_init.list, and routes the calls that the host makes
// through call() past the interceptors of the hooked method.
package io.github.libxposed.api

import android.content.Context
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class XposedFramework(private val context: Context) {
    private class Hook(val hooker: XposedInterface.Hooker, val protective: Boolean)

    private val hooks = mutableMapOf<Method, MutableList<Hook>>()

    fun remotePreferences(group: String) =
        context.getSharedPreferences("xposed_remote_$group", Context.MODE_PRIVATE)!!

    fun bindService() =
        XposedService(this).also { service ->
            XposedServiceHelper.listeners.forEach { it.onServiceBind(service) }
        }

    fun killService(service: XposedService) {
        service.alive = false
        XposedServiceHelper.listeners.forEach { it.onServiceDied(service) }
    }

    /** Loads the module into the current process, where [packageName] was just loaded. */
    fun loadModules(packageName: String, classLoader: ClassLoader, isFirstPackage: Boolean = true) =
        entries().onEach {
            it.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
                override val packageName = packageName
                override val classLoader = classLoader
                override val isFirstPackage = isFirstPackage
            })
        }

    /** Replaces [old] with a new instance of the module, or returns nothing if [old] declines. */
    fun hotReload(old: XposedModule): List<XposedModule> {
        var saved: Any? = null
        val accepted = old.onHotReloading(object : XposedModuleInterface.HotReloadingParam {
            override fun setSavedInstanceState(state: Any?) {
                saved = state
            }
        })
        if (!accepted) return emptyList()
        return entries().onEach {
            it.onHotReloaded(object : XposedModuleInterface.HotReloadedParam {
                override val savedInstanceState = saved
                override val oldHookHandles = old.handles.toList()
            })
        }
    }

    /** Calls the method [name] of [receiver] as the hooked app does. */
    fun call(receiver: Any, name: String, vararg args: Any?): Any? {
        val method = receiver.javaClass.declaredMethods.first { it.name == name }
        return proceed(method, receiver, args, hooks[method].orEmpty().toList(), 0)
    }

    private fun proceed(
        method: Method,
        receiver: Any,
        args: Array<out Any?>,
        chain: List<Hook>,
        index: Int,
    ): Any? {
        if (index == chain.size) {
            return try {
                method.invoke(receiver, *args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        var original: Result<Any?>? = null
        val next = object : XposedInterface.Chain {
            override val thisObject = receiver

            override fun getArg(index: Int) = args[index]

            override fun proceed() =
                runCatching { proceed(method, receiver, args, chain, index + 1) }
                    .also { original = it }
                    .getOrThrow()
        }
        return try {
            chain[index].hooker.intercept(next)
        } catch (e: Throwable) {
            // In protective mode an exception of the interceptor itself is dropped: the original
            // method's outcome stands.
            if (!chain[index].protective) throw e
            (original ?: runCatching { proceed(method, receiver, args, chain, index + 1) }).getOrThrow()
        }
    }

    private fun entries() =
        javaClass.classLoader!!.getResourceAsStream("META-INF/xposed/java_init.list")!!
            .bufferedReader().readLines().filter(String::isNotBlank).map {
                (Class.forName(it.trim()).getDeclaredConstructor().newInstance() as XposedModule)
                    .also { module -> module.framework = this }
            }

    inner class HookBuilder(private val module: XposedModule, private val method: Method) :
        XposedInterface.HookBuilder {
        private var mode: XposedInterface.ExceptionMode? = null

        override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = apply { this.mode = mode }

        override fun intercept(hooker: XposedInterface.Hooker): XposedInterface.HookHandle {
            val hook = Hook(hooker, mode == XposedInterface.ExceptionMode.PROTECTIVE)
            hooks.getOrPut(method, ::mutableListOf) += hook
            return object : XposedInterface.HookHandle {
                override fun unhook() {
                    hooks[method]?.remove(hook)
                }
            }.also(module.handles::add)
        }
    }
}
