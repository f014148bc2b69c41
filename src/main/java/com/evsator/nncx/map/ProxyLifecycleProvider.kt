/*
 * Gives a plain Activity a Lifecycle. It registers for the application's activity callbacks when
 * it is constructed, turns this activity's callbacks into events on a LifecycleRegistry, and
 * unregisters when the activity is destroyed. Events that came before construction are not
 * replayed.
 */
package com.evsator.nncx.map

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * The lifecycle of an activity that is no LifecycleOwner, followed through the application's
 * activity callbacks until the activity is destroyed.
 */
class ProxyLifecycleProvider(private val activity: Activity) : Application.ActivityLifecycleCallbacks,
    LifecycleProvider {

    // The registry holds its owner weakly, so the owner is kept here.
    private val owner: LifecycleOwner = object : LifecycleOwner {
        // Read lazily, so the registry declared below is set by the time it is asked for.
        override val lifecycle: Lifecycle
            get() = registry
    }
    private val registry: LifecycleRegistry = LifecycleRegistry(owner)

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun getLifecycle(): Lifecycle = registry

    private fun handle(activity: Activity, event: Lifecycle.Event) {
        // The application reports every activity, so only this activity's events move the
        // registry.
        if (activity === this.activity) registry.handleLifecycleEvent(event)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
        handle(activity, Lifecycle.Event.ON_CREATE)

    override fun onActivityStarted(activity: Activity) = handle(activity, Lifecycle.Event.ON_START)

    override fun onActivityResumed(activity: Activity) = handle(activity, Lifecycle.Event.ON_RESUME)

    override fun onActivityPaused(activity: Activity) = handle(activity, Lifecycle.Event.ON_PAUSE)

    override fun onActivityStopped(activity: Activity) = handle(activity, Lifecycle.Event.ON_STOP)

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activity !== this.activity) return
        handle(activity, Lifecycle.Event.ON_DESTROY)
        // Unregistering means the application no longer holds this provider, or the activity
        // through it, after destroy.
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }
}
