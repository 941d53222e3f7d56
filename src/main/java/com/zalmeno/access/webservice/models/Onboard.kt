/*
 * Serializable url with an active flag; neither has a default, so both are required when decoding.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class Onboard(
    val url: String,
    val active: Boolean
)
