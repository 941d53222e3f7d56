/*
 * Serializable payload holding one markdown string, encoded under the key markdown.
 */
package com.zalmeno.access.webservice.request

import kotlinx.serialization.Serializable

@Serializable
data class MindNote(
    val markdown: String
)
