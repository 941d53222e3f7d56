/*
 * Chooses the launch screen from the cached session and shows it: pager when both user and token
 * are set, login otherwise. The screen's fragment controller is wrapped in a ViewCoordinator,
 * which is kept as delegate, and its fragment is added to the resourceID container. Only the
 * logged-in path then starts the share service.
 */
package com.zalmeno.access.screencoordinators

import androidx.fragment.app.FragmentActivity
import com.zalmeno.access.MainApplication
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.coordinators.Coordinator
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.coordinators.ScreenCoordinated
import com.zalmeno.access.coordinators.ViewCoordinator
import com.zalmeno.access.screens.InitialScreens
import com.zalmeno.access.screens.MainScreens
import com.zalmeno.access.utils.startShareService

class InitialCoordinator(
    private val activity: FragmentActivity,
    private val resourceID: Int
) : Coordinator {

    var delegate: CoordinatorDelegate? = null
        private set

    override fun start() {
        var loggedIn = false
        val initialScreen: ScreenCoordinated = if (UserCache.user != null && UserCache.token != null) {
            loggedIn = true
            MainScreens.PagerScreen()
        } else {
            InitialScreens.Login()
        }

        val coordinator = ViewCoordinator(initialScreen.controllerModel.fragmentController, activity, resourceID)
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        delegate = coordinator
        // Zero animation ids add the first screen with no transition, and the "ROOT" back-stack
        // name gives later pops a fixed entry to return to.
        fragmentTransaction.setCustomAnimations(0, 0)
        fragmentTransaction.add(resourceID, coordinator.fragment)
        fragmentTransaction.addToBackStack("ROOT")
        fragmentTransaction.commit()

        if(loggedIn) {
            MainApplication.appContext.startShareService()
        }
    }
}
