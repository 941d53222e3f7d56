/*
 * Serializable wrapper that holds exactly one required Resources value with its text.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class SharingLimit(
    val resources: Resources
)
