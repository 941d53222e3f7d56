/*
 * Defines the signed-out screens as a closed set; each creates its fragment when constructed and
 * exposes it through a ControllerModel with an empty title. InitialCoordinator opens Login when
 * there is no cached session, and Onboarding passes its path straight to OnboardingFragment.
 */
package com.zalmeno.access.screens

import com.zalmeno.access.coordinators.ControllerModel
import com.zalmeno.access.coordinators.ScreenCoordinated
import com.zalmeno.access.features.initial.LoginFragment
import com.zalmeno.access.features.initial.OnboardingFragment

sealed class InitialScreens : ScreenCoordinated() {

    class Login : InitialScreens() {
        private val viewController = LoginFragment.instance()
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }

    class Onboarding(path: String) : InitialScreens() {
        private val viewController = OnboardingFragment.instance(path)
        override var controllerModel = ControllerModel(viewController)
        override var title = ""

    }
}
