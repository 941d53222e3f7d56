/*
 * Covers splash failures with a stored session whose access token the server does not know.
 * storeToken signs in, then saves a pair with an unknown token under TOKEN_KEY, with or without a
 * refresh token. Without one, the account fetch is refused twice and the session is cleared; with
 * no network, the splash shows its connection error, starts nothing and keeps the stored token.
 */
package com.zalmeno.access

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.activities.SplashActivity
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.UserCache
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SplashErrorBranchesTest : AppTestBase() {
    private fun storeToken(refreshToken: String?) {
        signIn()
        // The signed-in expiry is kept, so the failure comes from the server refusing the unknown
        // token, not from the date.
        val token = AppToken("unknown-token", UserCache.token!!.expiry, refreshToken)
        prefs.edit().putString("TOKEN_KEY", Json.encodeToString(AppToken.serializer(), token)).commit()
    }

    @Test
    fun invalidTokenOnAccountFetchIsRetriedOnceThenCleared() {
        storeToken(null)
        Robolectric.buildActivity(SplashActivity::class.java).setup()

        assertTrue(launchNextStarted() is MainActivity)
        // Exactly two /account.json requests: the first refusal leads to one retry, then the token
        // is cleared instead of a third try.
        assertEquals(2, server.requests().count { it.uri == "/account.json" })
        assertNull(UserCache.token)
    }

    @Test
    fun offlineShowsNoConnectionAndStaysOnSplash() {
        storeToken("unknown-refresh-token")
        // With no active network the splash must show its connection message and leave the stored
        // token in place for a later try.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        val error = Robolectric.buildActivity(SplashActivity::class.java).setup().get().findViewById<TextView>(R.id.txtError)

        waitUntil { error.text.isNotEmpty() }
        assertEquals("There was a problem connecting to the notely servers. Try again in a minute.", error.text.toString())
        assertNull(shadowOf(app).nextStartedActivity)
        assertNotNull(prefs.getString("TOKEN_KEY", null))
    }
}
