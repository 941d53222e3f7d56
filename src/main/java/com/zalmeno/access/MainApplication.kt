package com.zalmeno.access

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.zalmeno.access.workers.AccessTokenExpiryRefresh
import repositories.ApiRepository
import repositories.DataRepository

// Default shared preferences of the application, set in MainApplication.onCreate
lateinit var prefs: SharedPreferences

class MainApplication : Application(), Application.ActivityLifecycleCallbacks, Configuration.Provider {

    companion object {
        /**
         * Holds the Application itself, assigned in onCreate; reading appContext before then
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var contentContext: Context
        val appContext
            get() = contentContext

        /**
         * Set when an activity is created or resumed and cleared when that activity is destroyed,
         * so this is the most recently created or resumed activity that still exists.
         */
        private var currentActivity: Activity? = null
        val appActivity
            get() = currentActivity!!
    }

    override fun onCreate() {
        super.onCreate()
        contentContext = this
        // Must follow the contentContext assignment because it reads contentContext.
        prefs = PreferenceManager.getDefaultSharedPreferences(contentContext)
        registerActivityLifecycleCallbacks(this)
    }

    /**
     * WorkManager starts on demand with this configuration, whose factory builds the workers with
     * their repositories.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters): ListenableWorker? =
                if (workerClassName == AccessTokenExpiryRefresh::class.java.name) {
                    AccessTokenExpiryRefresh(appContext, workerParameters, ApiRepository(), DataRepository())
                } else null
        }).build()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Creation and resumption update the tracked activity; destruction clears it.
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }
}
