/*
 * Hosts the main screen: InitialCoordinator fills fragment_container, and the activity reacts to
 * the fragments shown there. A back-stack listener shows or hides the action bar from each
 * ModellableFragment's config. onResume syncs UserCache.appTheme with the system dark mode and
 * refreshes CardsFragment instances. onBackPressed pops nested child stacks before the top-level
 * one.
 */
package com.zalmeno.access.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.features.main.cards.CardsFragment
import com.zalmeno.access.screencoordinators.InitialCoordinator
import com.zalmeno.access.utils.BackPressActionable
import com.zalmeno.access.utils.isDarkMode
import com.zalmeno.access.utils.updateStatusBar

import io.reactivex.disposables.CompositeDisposable

class MainActivity : AppCompatActivity() {

    private var coordinatorDelegate: CoordinatorDelegate? = null

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The listener is registered before the coordinator starts, so back-stack changes made
        // during start also reach it.
        setUpFragmentChanges()

        val coordinator = InitialCoordinator(this, R.id.fragment_container)
        coordinator.start()
        coordinatorDelegate = coordinator.delegate

        updateStatusBar()
    }

    override fun onResume() {
        super.onResume()
        Log.e("MAIN", "onResume")
        // Only the fragment currently in the container is asked to check the connection, and only
        // when it is a visible CardsFragment.
        supportFragmentManager.findFragmentById(R.id.fragment_container)?.let { fragment ->
            if (fragment.isVisible) {
                if (fragment is CardsFragment) {
                    fragment.checkConnection()
                }
            }
        }

        // Brings the cached theme in line with the system. For example, system dark mode with a
        // cached Light sets Dark and marks a change. When the two already agree, nothing below
        // runs.
        val darkMode = isDarkMode
        var hasChanged = false
        if (darkMode && UserCache.appTheme != AppTheme.Dark) {
            hasChanged = true
            UserCache.appTheme = AppTheme.Dark
        } else if (!darkMode && UserCache.appTheme != AppTheme.Light) {
            hasChanged = true
            UserCache.appTheme = AppTheme.Light
        }

        if (hasChanged) {
            updateStatusBar()

            // Every CardsFragment held by the manager reloads, whether or not it is visible.
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is CardsFragment) {
                    fragment.reload()
                }
            }
        }
    }

    private fun setUpFragmentChanges() {
        supportFragmentManager.addOnBackStackChangedListener {
            supportFragmentManager.findFragmentById(R.id.fragment_container)?.let { fragment ->
                if (fragment.isVisible) {
                    // Fragments that are not a ModellableFragment, or whose config is marked
                    // utility, leave the action bar as it was.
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
                // The first visible fragment whose child stack holds more than one entry pops one
                // entry and consumes the press. A child stack of one entry is never popped here.
                fragment.childFragmentManager.let { fm ->
                    if (fm.backStackEntryCount > 1) {
                        fm.popBackStack()
                        return
                    }
                }
            }
        }

        // With one top-level entry, the root fragment's BackPressActionable handler runs first if
        // there is one. The activity then finishes whatever that handler returns.
        if (supportFragmentManager.backStackEntryCount == 1) {
            // already on the root fragment anyway
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? BackPressActionable)?.onBackPressed()?.takeIf { !it }?.let {
                if (!it) {
                    finish()
                }
                return
            }
            finish()
            return
        }

        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("MAIN", "onActivityResult --> ${requestCode} = ${resultCode}")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy, so anything added to it ends with the activity.
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
