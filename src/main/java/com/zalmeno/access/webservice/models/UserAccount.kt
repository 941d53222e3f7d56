/*
 * A serializable model where name is required and colorScheme and environment default to null when
 * omitted.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class UserAccount(
    val name: String,
    val colorScheme: String? = null,
    val environment: String? = null
)
