/*
 * Holds the alert's two fixed texts and turns an OK tap into a dismiss request on the coordinate
 * delegate, doing nothing when no delegate is set.
 */
package com.zalmeno.access.features.main.alert

import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate

class AlertViewModel(val headline: String, val subHeadline: String) : CoordinatedInitiable() {

    override var coordinateDelegate: CoordinatorDelegate? = null

    fun didTapOk() {
        coordinateDelegate?.dismiss()
    }
}
