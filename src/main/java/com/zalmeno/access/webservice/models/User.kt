/*
 * A serializable model with two required Boolean flags, isOnWaitList and isOnboarded.
 */
package com.zalmeno.access.webservice.models

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val isOnWaitList: Boolean,
    val isOnboarded: Boolean
)
