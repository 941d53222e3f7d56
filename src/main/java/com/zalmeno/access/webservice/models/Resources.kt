/*
 * Serializable pair of required title and subtitle strings, nested in SharingLimit.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class Resources(
    val title: String,
    val subtitle: String
)
