/*
 * Holds a user's onboarding and wait-list flags as a serializable Codable model.
 */
package com.zalmeno.access.appmodels

import com.zalmeno.access.webservice.Codable
import kotlinx.serialization.Serializable

@Serializable
data class AppUser(
    val hasOnboarded: Boolean,
    val isOnWaitList: Boolean
): Codable
