/*
 * Defines the share-flow screens used by ShareCoordinator; each builds its fragment at
 * construction and exposes it through a ControllerModel with an empty title.
 */
package com.zalmeno.access.screens

import android.content.Intent
import com.zalmeno.access.coordinators.ControllerModel
import com.zalmeno.access.coordinators.ScreenCoordinated
import com.zalmeno.access.features.share.ShareFragment
import com.zalmeno.access.features.share.TagsFragment

sealed class ShareScreens : ScreenCoordinated() {

    /**
     * As a data class, its equality, hashing and toString use only intent; the fragment and model
     * are body properties and are left out.
     */
    data class ShareScreen(val intent: Intent) : ShareScreens() {
        private val viewController = ShareFragment.instance(intent)
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    class TestShareScreen() : ShareScreens() {
        /**
         * A bare Intent with no action, data or extras, so ShareFragment receives no shared
         * content.
         */
        private val viewController = ShareFragment.instance(Intent())
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    class TagsScreen() : ShareScreens() {
        private val viewController = TagsFragment.instance()
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

}
