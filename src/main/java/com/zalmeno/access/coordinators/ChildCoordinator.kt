/*
 * Base coordinator bound to one fragment, whose start does nothing unless a subclass overrides it.
 */
package com.zalmeno.access.coordinators

abstract class ChildCoordinator(val fragment: ModellableFragment<*>) : Coordinator {

    override fun start() {}
}
