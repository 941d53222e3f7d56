/*
 * Serializable record pairing a keyword name with its Long count.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class KeywordTag(
    val name: String,
    val count: Long
)
