/*
 * Holds onboarding state and links, unlike its siblings neither serializable nor Codable; the main
 * URL has no public getter.
 */
package com.zalmeno.access.appmodels

data class AppUserLinks(
    val isActiveOnboarding: Boolean,
    val onBoardingUrl: String,
    private val mainUrl: String
) {

}
