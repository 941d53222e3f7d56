/*
 * Shows the share flow's screen in the resourceID container: start uses the received share intent,
 * and startTest uses an empty intent. Both build the screen and wrap its fragment controller in a
 * ViewCoordinator kept as delegate. Each then adds its fragment in one transaction recorded on the
 * back stack as "ROOT".
 */
package com.zalmeno.access.screencoordinators

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.zalmeno.access.coordinators.Coordinator
import com.zalmeno.access.coordinators.CoordinatorDelegate
import com.zalmeno.access.coordinators.ScreenCoordinated
import com.zalmeno.access.coordinators.ViewCoordinator
import com.zalmeno.access.screens.ShareScreens

class ShareCoordinator(
    private val activity: FragmentActivity,
    private val resourceID: Int,
    private val shareIntent: Intent
) : Coordinator {

    /**
     * Null until start or startTest runs. The private setter leaves only those two calls to set
     * it, and a second call overwrites it with the newer child.
     */
    var delegate: CoordinatorDelegate? = null
        private set

    override fun start() {
        val currentScreen: ScreenCoordinated = ShareScreens.ShareScreen(shareIntent)

        val child = ViewCoordinator(currentScreen.controllerModel.fragmentController, activity, resourceID)
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        delegate = child
        fragmentTransaction.setCustomAnimations(0, 0)
        fragmentTransaction.add(resourceID, child.fragment)
        fragmentTransaction.addToBackStack("ROOT")
        fragmentTransaction.commit()
    }

    fun startTest(){
        val currentScreen: ScreenCoordinated = ShareScreens.TestShareScreen()

        val child = ViewCoordinator(currentScreen.controllerModel.fragmentController, activity, resourceID)
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        delegate = child
        fragmentTransaction.setCustomAnimations(0, 0)
        fragmentTransaction.add(resourceID, child.fragment)
        fragmentTransaction.addToBackStack("ROOT")
        fragmentTransaction.commit()
    }
}
