/*
 * Serializable error record pairing a type string with a detail message.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class GenericError(
    val type: String,
    val detail: String
)
