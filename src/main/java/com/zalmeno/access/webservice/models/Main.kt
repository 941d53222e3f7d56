/*
 * Serializable holder for the single required url used as LinkViews' main entry.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class Main(
    val url: String
)
