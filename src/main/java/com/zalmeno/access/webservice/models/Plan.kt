/*
 * Serializable model holding an optional plan name, which defaults to null when absent.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class Plan(
    val name: String? = null
)
