package com.zalmeno.access

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.AppUser
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.stub.BackendServer
import com.zalmeno.access.utils.AppObservables
import java.time.Duration
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs each test in the app as Android would start it, against one backend stand-in for the whole
 * JVM: the app's Retrofit client keeps the first base URL it reads.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        val server: BackendServer by lazy { BackendServer().also { System.setProperty("api.url", it.start()) } }
    }

    protected val app: MainApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUpHost() {
        server.reset()
        server.quotaLimit = 100
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE
        )
        UserCache.token = null
        UserCache.user = null
        UserCache.appTheme = AppTheme.Light
        UserCache.appLinks = null
        UserCache.isDev = false
        AppObservables.eventSubject = null
    }

    /** Signs idToken in on the server and stores the session as the app does after login. */
    protected fun signIn(idToken: String = "user-1", onboarded: Boolean = true): BackendServer.TokenPair {
        val pair = server.signIn(idToken, onboarded)
        val token = AppToken(pair.token, pair.expires, pair.refreshToken)
        val user = AppUser(onboarded, false)
        UserCache.token = token
        UserCache.user = user
        prefs.edit().putString("TOKEN_KEY", Json.encodeToString(token))
            .putString("USER_KEY", Json.encodeToString(user)).commit()
        return pair
    }

    /** Lets the app run, main looper and clock included, until condition holds. */
    protected fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** The next activity the app started, as Android would launch it. */
    protected fun launchNextStarted(): Activity {
        var intent: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.also { intent = it } != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
