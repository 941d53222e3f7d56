package com.zalmeno.access

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.PreferenceManager

// Default shared preferences of the application, set in MainApplication.onCreate
lateinit var Prefs: SharedPreferences

class MainApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Holds the Application itself, assigned in onCreate; reading appContext before then
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var contentContext: Context
        val appContext
            get() = contentContext

        /**
         * Set only when an activity is created and never cleared, so this is the most recently
         * created activity, not necessarily the visible one.
         */
        private lateinit var currentActivity: Activity
        val appActivity
            get() = currentActivity
    }

    override fun onCreate() {
        super.onCreate()
        contentContext = this
        // Must follow the contentContext assignment because it reads contentContext.
        Prefs = PreferenceManager.getDefaultSharedPreferences(contentContext)
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, p1: Bundle?) {
        // Only creation updates the tracked activity; the other callbacks do nothing.
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, p1: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
