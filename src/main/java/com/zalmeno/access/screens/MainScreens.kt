/*
 * Defines the closed set of main-area screens. Each subclass creates its fragment through that
 * fragment's instance factory as soon as it is constructed, wraps it in a ControllerModel and has
 * an empty title. InitialCoordinator opens PagerScreen when a session is cached. Because creation
 * happens in the constructor, building a screen object already makes a new fragment even if that
 * screen is never shown.
 */
package com.zalmeno.access.screens

import com.zalmeno.access.coordinators.ControllerModel
import com.zalmeno.access.coordinators.ScreenCoordinated
import com.zalmeno.access.features.main.alert.AlertFragment
import com.zalmeno.access.features.main.camera.MediaFragment
import com.zalmeno.access.features.main.cards.CardsFragment
import com.zalmeno.access.features.main.details.DetailsFragment
import com.zalmeno.access.features.main.profile.ProfileFragment
import com.zalmeno.access.fragments.pager.PagerFragment

sealed class MainScreens : ScreenCoordinated() {

    class MediaScreen : MainScreens() {
        private val viewController = MediaFragment.instance()
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    class CardScreen : MainScreens() {
        private val viewController = CardsFragment.instance()
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    class PagerScreen : MainScreens() {
        private val viewController = PagerFragment.instance()
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    /**
     * DetailScreen and AlertScreen keep their arguments as public read-only properties, so callers
     * can read what the screen was built with; the fragment receives them only once, at
     * construction.
     */
    class DetailScreen(val id: String) : MainScreens() {
        private val viewController = DetailsFragment.instance(id)
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    class AlertScreen(val headline: String, val subHeadline: String) : MainScreens() {
        private val viewController = AlertFragment.instance(headline, subHeadline)
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    class ProfileScreen : MainScreens() {
        private val viewController = ProfileFragment.instance()
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

}
