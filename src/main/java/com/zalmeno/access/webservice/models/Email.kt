/*
 * Serializable holder for an optional address, null when the field is absent.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class Email(
    val address: String? = null
)
