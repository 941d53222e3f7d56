/*
 * Implemented by hosts with a side menu, which ViewCoordinator.openFromMenu toggles before
 * navigating.
 */
package com.zalmeno.access.coordinators

interface DrawerControllable {
    fun toggleMenu()
}
