/*
 * Serializable holder pairing a count with its limit, both Long values.
 */
package com.zalmeno.access.appmodels

import kotlinx.serialization.Serializable

@Serializable
data class Quota(
    val count: Long,
    val limit: Long
)
