/*
 * Holds the signed-in user, token and app-wide settings in one process-wide object. initializeUser
 * restores user and token from JSON in shared preferences, and logOut clears both places, so
 * hasToken reports a saved session only after initializeUser has run.
 */
package com.zalmeno.access.appmodels

import com.zalmeno.access.prefs
import com.zalmeno.access.utils.remove
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object UserCache {
    var user: AppUser? = null
    var token: AppToken? = null
    var appTheme = AppTheme.Light
    var appLinks: AppUserLinks? = null
    var isDev = false
    var lastUploadToken = ""
    var userAgent: String? = null

    fun hasToken(): Boolean = token != null

    // Only overwrites the cached values when the stored JSON decodes successfully
    fun initializeUser() {
        prefs.getString("USER_KEY", null)?.let {
            try {
                Json.decodeFromString<AppUser>(it)
            } catch (e: Exception) {
                null
            }
        }?.let { user = it }
        prefs.getString("TOKEN_KEY", null)?.let {
            try {
                Json.decodeFromString<AppToken>(it)
            } catch (e: Exception) {
                null
            }
        }?.let { token = it }
    }

    /**
     * Clearing the stored keys as well stops a later initializeUser from restoring the session.
     */
    fun logOut() {
        prefs.remove("USER_KEY")
        prefs.remove("TOKEN_KEY")
        token = null
        user = null
    }
}
