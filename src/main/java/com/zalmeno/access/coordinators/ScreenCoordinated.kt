/*
 * Describes a navigable screen by its title, the fragment wrapper to show and a tab icon.
 */
package com.zalmeno.access.coordinators

abstract class ScreenCoordinated {
    abstract var title: String
    abstract var controllerModel: ControllerModel

    /**
     * The value -1 marks a screen without a tab icon.
     */
    val noTabResource = -1
    open var tabIcon = noTabResource
}
