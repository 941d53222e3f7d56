/*
 * Holds only the coordinator delegate that ProfileFragment assigns to it.
 */
package com.zalmeno.access.features.main.profile

import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate

class ProfileViewModel(
) : CoordinatedInitiable() {


    override var coordinateDelegate: CoordinatorDelegate? = null

}
