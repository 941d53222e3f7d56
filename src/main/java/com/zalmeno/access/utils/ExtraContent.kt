/*
 * Serializable holder for tags, mind notes and share settings, with share defaulting to
 * ShareExt.create().
 */
package com.zalmeno.access.utils

import com.zalmeno.access.webservice.models.ShareExt
import kotlinx.serialization.Serializable

@Serializable
data class ExtraContent(
    val tags: List<String>,
    val mindNotes: String,
    val share: ShareExt = ShareExt.create()
)
