/*
 * Drives navigation inside one FragmentActivity by adding fragments to a container view and by
 * showing dialogs. Construction registers this coordinator as the controller fragment's delegate,
 * and every fragment it shows gets the same delegate, so screens navigate through this instance.
 * coordinate pushes fragments onto the back stack and can clear the stack first, while
 * navigateBack pops one entry. present and dismiss handle a single tracked dialog.
 */
package com.zalmeno.access.coordinators

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.zalmeno.access.fragments.PresenterDialogFragment

class ViewCoordinator (
    controllerFragment: ModellableFragment<*>,
    private val activity: FragmentActivity,
    resourceID: Int
): ChildCoordinator(controllerFragment), CoordinatorDelegate {
    init {
        controllerFragment.coordinateDelegate = this
    }

    /**
     * Only the most recently presented dialog is kept, so a second present overwrites it and
     * dismiss closes only the newest one.
     */
    private var presentedDialog: DialogFragment? = null

    var viewModel: CoordinatedInitiable? = null

    private val resourceID = resourceID

    override var layoutID = resourceID

    override fun present(screen: ScreenCoordinated): ModellableFragment<*> {
        val manager = activity.supportFragmentManager
        screen.controllerModel.fragmentController.coordinateDelegate = this
        val dialog = PresenterDialogFragment(screen.controllerModel.fragmentController)
        presentedDialog = dialog
        dialog.show(manager, "dialog")

        return screen.controllerModel.fragmentController
    }

    override fun coordinate(to: ScreenCoordinated, isRoot: Boolean, replace: Boolean): ModellableFragment<*> {
        val manager = activity.supportFragmentManager
        // No transaction may run once the manager is destroyed, so the fragment is returned
        // without being shown.
        if (manager.isDestroyed) {
            return to.controllerModel.fragmentController
        }
        if (isRoot) {
            // Root navigation empties the back stack synchronously, so three entries mean three
            // immediate pops before the new fragment is added.
            while (manager.backStackEntryCount > 0) {
                manager.popBackStackImmediate()
            }
        }
        manager.executePendingTransactions()
        val model = to.controllerModel
        model.fragmentController.coordinateDelegate = this

        // Entries are tagged by fragment class name, so two screens of the same class share one
        // tag.
        val newBackStackTag = model.fragmentController::class.java.name
        val tr = manager.beginTransaction()

        if (isRoot)
            // Zero animation resources make the switch to a new root appear instantly.
            tr.setCustomAnimations(0, 0)

        if (replace) {
            tr.replace(resourceID, model.fragmentController)
        } else {
            tr.add(resourceID, model.fragmentController)
        }
        tr.addToBackStack(newBackStackTag)
        // Commits even after the state is saved, so the transaction may be lost if the activity is
        // restored.
        tr.commitAllowingStateLoss()

        return model.fragmentController
    }

    fun coordinate(to: ScreenCoordinated) {
        coordinate(to, isRoot = false, replace = false)
    }

    override fun dismiss() {
        try {
            // Any exception from dismissing, for example after the state is saved, is swallowed.
            presentedDialog?.dismiss()
        } catch (e: Exception) {}

    }

    override fun navigateBack() {
        val manager = activity.supportFragmentManager
        // popBackStack runs asynchronously, and nothing happens when the stack is empty.
        if (manager.backStackEntryCount > 0) {
            manager.popBackStack()
        }
    }

    override fun setRoot(screens: Array<ScreenCoordinated>) {
    }

    override fun changeTab(index: Int) {

    }

    override fun openFromMenu(screen: ScreenCoordinated) {
        (activity as? DrawerControllable)?.toggleMenu()
        // A menu selection starts a new root, which clears the navigation history before the
        // screen is added.
        coordinate(screen, true, false)
    }
}
