/*
 * Keeps a list of the created, not yet destroyed activities of one class. The list is filled by
 * lifecycle callbacks that the tracker registers on the application as soon as it is built, and
 * isActive reads it.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Tracks the instances of one activity class from creation to destruction.
 */
class ActivityLifecycleTracker(
    private val activityClass: Class<out Activity>,
    application: Application,
) : Application.ActivityLifecycleCallbacks {
    private val instances = mutableListOf<Activity>()

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * True while an instance exists that is not finishing.
     */
    fun isActive(): Boolean = instances.any { !it.isFinishing }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // isInstance also counts subclasses of activityClass.
        if (activityClass.isInstance(activity)) {
            instances.add(activity)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Removing an activity of another class does nothing, since it was never added.
        instances.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
