/*
 * Serializable error record holding only a detail message string.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class JSONError(
    val detail: String
)
