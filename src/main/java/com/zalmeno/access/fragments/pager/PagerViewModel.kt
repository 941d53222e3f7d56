/*
 * Holds only the coordinator delegate, which PagerFragment sets when it creates this view model.
 */
package com.zalmeno.access.fragments.pager

import com.zalmeno.access.coordinators.CoordinatedInitiable
import com.zalmeno.access.coordinators.CoordinatorDelegate

class PagerViewModel : CoordinatedInitiable(){

    override var coordinateDelegate: CoordinatorDelegate? = null

}
