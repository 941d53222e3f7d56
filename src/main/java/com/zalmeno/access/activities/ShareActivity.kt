/*
 * Receives ACTION_SEND share intents and hands them to ShareCoordinator in fragment_container. The
 * first intent starts the coordinator in onCreate, after making sure UserCache has a user. Later
 * intents reaching the running activity are published through AppObservables.onHandleIntent
 * instead of starting a new coordinator. Back presses follow the same nested-stack rule as
 * MainActivity, but here the root fragment's handler decides whether to finish.
 */
package com.zalmeno.access.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.zalmeno.access.R
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.screencoordinators.ShareCoordinator
import com.zalmeno.access.utils.AppObservables
import com.zalmeno.access.utils.BackPressActionable

import io.reactivex.disposables.CompositeDisposable

class ShareActivity : AppCompatActivity() {

    private var coordinatorDelegate: CoordinatorDelegate? = null

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_share)

        // Portrait is locked on every API level except 26 (Android 8.0), which keeps whatever
        // orientation applies otherwise.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // A user is initialized only when no token is cached, and this happens before the
        // coordinator starts.
        if (!UserCache.hasToken()) {
            UserCache.initializeUser()
        }

        // Any intent other than ACTION_SEND, including one with no action, starts no coordinator.
        if (canHandleShareIntent(intent)) {
            val coordinator = ShareCoordinator(this, R.id.fragment_container, this.intent)
            coordinator.start()
            coordinatorDelegate = coordinator.delegate
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (canHandleShareIntent(intent)) {
            // The URI read and write grant flags are added to the intent before it is published.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            AppObservables.onHandleIntent.onNext(intent)
        }
    }

    /**
     * Returns true only for ACTION_SEND; a null action falls through the elvis operator to false.
     */
    private fun canHandleShareIntent(intent: Intent): Boolean {
        return intent.action?.let { action ->
            when (action) {
                Intent.ACTION_SEND -> return@let true
            }
            return@let false
        } ?: false
    }

    private fun handleSendText(intent: Intent) {
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
            Log.e("SHARE", "got text $it")
        }
    }

    private fun setUpFragmentChanges() {
        // Same rule as MainActivity: a visible ModellableFragment without the utility flag shows
        // or hides the action bar according to its config.
        supportFragmentManager.addOnBackStackChangedListener {
            supportFragmentManager.findFragmentById(R.id.fragment_container)?.let { fragment ->
                if (fragment.isVisible) {
                    if (fragment !is ModellableFragment<*>) {
                        return@addOnBackStackChangedListener
                    }

                    if (fragment.config.isUtility) return@addOnBackStackChangedListener

                    if (fragment.config.isActionBarHidden) {
                        supportActionBar?.hide()
                    } else {
                        supportActionBar?.show()
                    }
                    fragment.config.tabColor
                }
            }
        }
    }

    override fun onBackPressed() {
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment.isVisible) {
                fragment.childFragmentManager.let { fm ->
                    if (fm.backStackEntryCount > 1) {
                        fm.popBackStack()
                        return
                    }
                }
            }
        }

        // With one top-level entry, a root handler that returns true finishes the activity and one
        // that returns false keeps it open. A root fragment without BackPressActionable also
        // finishes the activity.
        if (supportFragmentManager.backStackEntryCount == 1) {
            // already on the root fragment anyway
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? BackPressActionable)?.onBackPressed()?.let {
                if (it) {
                    finish()
                }
                return
            }
            finish()
            return
        }

        super.onBackPressed()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
