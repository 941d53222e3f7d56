/*
 * Runs the AccessTokenExpiryRefresh worker through a test WorkManager against the stub backend,
 * changing only the stored token's expiry. An expiry 29 days away, or 30 days minus an hour, gets
 * exactly one refresh: the new token reaches UserCache and the preference, and the old one is
 * invalidated. At 31 days the worker succeeds without any /oauth/token call. An expiry it cannot
 * parse fails the work.
 */
package com.zalmeno.access

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.workers.AccessTokenExpiryRefresh
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccessTokenExpiryRefreshTest : AppTestBase() {
    private val workManager by lazy {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        WorkManager.getInstance(app)
    }

    private fun runWith(expiry: String): WorkInfo.State {
        // Needs a prior signIn, because UserCache.token must be non-null. commit writes
        // synchronously, so the worker reads the new expiry.
        val stored = UserCache.token!!.copy(expiry = expiry)
        prefs.edit().putString("TOKEN_KEY", Json.encodeToString(stored)).commit()
        val request = OneTimeWorkRequestBuilder<AccessTokenExpiryRefresh>().build()
        workManager.enqueue(request)
        var state = WorkInfo.State.ENQUEUED
        waitUntil { workManager.getWorkInfoById(request.id).get()!!.state.also { state = it }.isFinished }
        return state
    }

    /**
     * The default pattern gives milliseconds followed by a literal 0000Z, for example .1230000Z,
     * which is seven fractional digits.
     */
    private fun expiryIn(millis: Long, fraction: String = "SSS'0000Z'") =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.$fraction", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() + millis))

    private fun inDays(days: Long) = expiryIn(days * 86_400_000)

    @Test
    fun aTokenExpiringWithin30DaysIsRefreshedAndStored() {
        val first = signIn()
        assertEquals(WorkInfo.State.SUCCEEDED, runWith(inDays(29)))

        val renewed = server.issuedTokens().last()
        assertEquals(2, server.issuedTokens().size)
        assertEquals(renewed.token, UserCache.token!!.token)
        assertEquals(renewed.refreshToken, Json.decodeFromString<AppToken>(prefs.getString("TOKEN_KEY", null)!!).refreshToken)
        assertTrue(server.isTokenValid(renewed.token) && !server.isTokenValid(first.token))
    }

    @Test
    fun aLaterExpiryNeedsNoCallAndAnUnreadableOneFails() {
        signIn()
        assertEquals(WorkInfo.State.SUCCEEDED, runWith(inDays(31)))
        assertEquals(WorkInfo.State.FAILED, runWith("2030-01-01"))
        assertTrue(server.requests().none { it.uri.startsWith("/oauth/token") })
    }

    @Test
    fun theExpiryIsReadAsUtcWithSevenFractionalDigits() {
        signIn()
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
        try {
            // The expiry is 30 days minus one hour ahead, written in UTC while the default zone is
            // GMT-5. Read as local time, it would land at 30 days plus 4 hours, and no refresh
            // would happen. Read with .9999999 as milliseconds, it would add about 2.8 hours and
            // also miss the window. Only a UTC, sub-second reading refreshes.
            assertEquals(WorkInfo.State.SUCCEEDED, runWith(expiryIn(30 * 86_400_000L - 3_600_000, "'9999999Z'")))
        } finally {
            TimeZone.setDefault(zone)
        }
        assertEquals(2, server.issuedTokens().size)
    }
}
