/*
 * Navigation operations a screen can request from its coordinator: showing a dialog, pushing or
 * replacing screens, going back, dismissing, switching tabs and opening from the menu.
 */
package com.zalmeno.access.coordinators

interface CoordinatorDelegate {
    fun present(screen: ScreenCoordinated): ModellableFragment<*>

    /**
     * By default the existing back stack is kept and the fragment is added rather than replaced.
     */
    fun coordinate(to: ScreenCoordinated, isRoot: Boolean = false, replace: Boolean = false): ModellableFragment<*>

    fun navigateBack()

    fun dismiss()

    fun setRoot(screens: Array<ScreenCoordinated>)

    fun changeTab(index: Int)

    fun openFromMenu(screen: ScreenCoordinated)

    var layoutID: Int

}
