/*
 * Stand-in for React Native's JavaScript runtime and native bridge, which can't run on a desktop
 * JVM: a CatalystInstance whose getJSModule hands out an event emitter that records what the
 * native side emits to JavaScript, and Robolectric shadows that make Arguments' maps Java-only and
 * the bridge's native library load a no-op. It lets react-android's own Java classes (contexts,
 * view managers, modules) run under Robolectric; it runs no JavaScript.
 */
package com.telverio.stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.MessageQueueThread
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.uimanager.ThemedReactContext
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

object ReactNativeStub {

    /**
     * Each event emitted to JavaScript: its name and its data
     */
    val emitted: MutableList<Pair<String, ReadableMap?>> = CopyOnWriteArrayList()

    /**
     * The contexts React Native would hand the module and the view managers, with [activity] as
     * the current activity.
     */
    fun contexts(activity: Activity): Pair<ReactApplicationContext, ThemedReactContext> {
        // The bridge's views lay themselves out on every frame; frames come every 16 ms of the
        // looper's clock, as on a device, instead of as soon as one is asked for.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val application = ReactApplicationContext(activity)
        application.initializeWithInstance(catalystInstance())
        application.onHostResume(activity)
        return application to ThemedReactContext(application, activity, "stub", -1)
    }

    private fun catalystInstance(): CatalystInstance {
        val main = Handler(Looper.getMainLooper())
        val queue = proxy<MessageQueueThread> { method, args ->
            when (method.name) {
                "runOnQueue" -> main.post(args!![0] as Runnable)
                "isOnThread" -> Looper.myLooper() == Looper.getMainLooper()
                else -> null
            }
        }
        val queues = proxy<ReactQueueConfiguration> { method, _ -> if (method.name.endsWith("QueueThread")) queue else null }
        return proxy<CatalystInstance> { method, args ->
            when (method.name) {
                "getReactQueueConfiguration" -> queues
                "getJSModule" -> emitter(args!![0] as Class<*>)
                else -> null
            }
        }
    }

    /**
     * A JavaScript module whose emit records the event
     */
    private fun emitter(module: Class<*>): Any = Proxy.newProxyInstance(module.classLoader, arrayOf(module)) { _, method, args ->
        if (method.name == "emit") emitted.add(args!![0] as String to args[1] as ReadableMap?)
        // Every call returns the type's zero or null, so nothing reaches JavaScript, unlike the
        // real emitter.
        defaultOf(method)
    }

    private inline fun <reified T> proxy(crossinline handler: (Method, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, args ->
            when (method.name) {
                "toString" -> "stub ${T::class.java.simpleName}"
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                else -> handler(method, args) ?: defaultOf(method)
            }
        } as T

    private fun defaultOf(method: Method): Any? = when (method.returnType) {
        java.lang.Boolean.TYPE -> false
        java.lang.Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Double.TYPE -> 0.0
        java.lang.Float.TYPE -> 0f
        else -> null
    }
}

/**
 * Arguments' maps and arrays as Java-only ones, instead of the native ones.
 */
@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/**
 * The bridge's native library is not loaded.
 */
@Implements(ReactBridge::class)
class ShadowReactBridge {
    companion object {
        @JvmStatic
        @Implementation
        fun staticInit() {
        }
    }
}
