/*
 * Holds one view model typed to a CoordinatedInitiable subtype.
 */
package com.zalmeno.access.coordinators

class ViewControllerModellable<ViewModel : CoordinatedInitiable>(
    val model: ViewModel
)
