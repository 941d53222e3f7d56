/*
 * Starts SplashActivity with a session already stored by signIn() and follows the activity it
 * launches. A stored token should be swapped for a new one the server accepts before MainActivity
 * starts, with onboarding inactive; a refresh the server refuses clears both the cached token and
 * the TOKEN_KEY preference, and MainActivity starts anyway.
 */
package com.zalmeno.access

import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.activities.SplashActivity
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.appmodels.AppToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : AppTestBase() {
    @Test
    fun storedTokenIsRefreshedAndMainStarts() {
        val first = signIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        val next = launchNextStarted()

        assertTrue(next is MainActivity)
        assertTrue(splash.isFinishing)
        // A different token that the server still accepts shows the refresh went through.
        assertNotEquals(first.token, UserCache.token!!.token)
        assertTrue(server.isTokenValid(UserCache.token!!.token))
        assertEquals(false, UserCache.appLinks!!.isActiveOnboarding)
    }

    @Test
    fun refreshRefusedWith400ClearsStoredSession() {
        signIn()
        val stale = UserCache.token!!
        UserCache.token = AppToken(stale.token, stale.expiry, "unknown-refresh-token")
        // The bad refresh token is written to the stored preference too, so cache and preference
        // hold the same session the splash will try to refresh.
        prefs.edit().putString("TOKEN_KEY", kotlinx.serialization.json.Json.encodeToString(AppToken.serializer(), UserCache.token!!)).commit()
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        assertTrue(launchNextStarted() is MainActivity)
        assertNull(UserCache.token)
        assertNull(prefs.getString("TOKEN_KEY", null))
    }
}
