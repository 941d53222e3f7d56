package com.zalmeno.access.webservice.models

import com.zalmeno.access.webservice.Codable
import kotlinx.serialization.Serializable

/**
 * Model of a POST message.
 * All fields except type are nullable/optional.
 */
@Serializable
data class PostMessage(
    val type: String,
    val id: String? = null,
    val text: String? = null,
    val value: String? = null,
    val url: String? = null
) : Codable
