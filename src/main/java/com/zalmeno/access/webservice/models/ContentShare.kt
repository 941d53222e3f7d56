/*
 * Serializable content payload with its tags; omitted notes become an empty string, omitted source
 * stays null, and share defaults to ShareExt.create().
 */
package com.zalmeno.access.webservice.models

import com.zalmeno.access.webservice.Codable
import kotlinx.serialization.Serializable

@Serializable
data class ContentShare(
    val content: String,
    val tags: List<String>,
    val mindNotes: String? = "",
    val source: String? = null,
    val share: ShareExt? = ShareExt.create()
) : Codable
