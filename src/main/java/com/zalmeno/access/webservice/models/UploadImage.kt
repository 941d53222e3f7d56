/*
 * A serializable model that carries one required string id and has no defaults.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class UploadImage(
    val id: String
)
