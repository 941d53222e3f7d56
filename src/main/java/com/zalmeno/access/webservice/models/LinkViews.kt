/*
 * Serializable pairing of an Onboard and a Main entry, both required because neither has a default
 * value.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class LinkViews(
    val onboard: Onboard,
    val main: Main
)
