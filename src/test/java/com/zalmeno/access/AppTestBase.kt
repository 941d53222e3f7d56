package com.zalmeno.access

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.AppUser
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.stub.BackendServer
import com.zalmeno.access.utils.AppObservables
import java.io.ByteArrayOutputStream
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

    /** The files in the app's share queue, FileStorageHelper's "uploads" folder. */
    protected fun queued(): List<String> = app.getDir("uploads", 0).list()!!.toList()

    /** The next activity the app started, as Android would launch it. */
    protected fun launchNextStarted(): Activity {
        var intent: Intent? = null
        waitUntil { shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.also { intent = it } != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Signs in, starts MainActivity and waits until the pager's page F has its view. */
    protected inline fun <reified F : Fragment> mainPage(): F {
        signIn()
        val fm = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        waitUntil { fm.fragments.any { it is F && it.view != null } }
        return fm.fragments.first { it is F } as F
    }

    /** A small PNG behind a content Uri, as an image picker hands it back. */
    protected fun pngUri(): Uri = Uri.parse("content://com.zalmeno.access.test/pick.png").also { uri ->
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { png.inputStream() }
    }

    /** The screen the coordinator presents in its "dialog", once its view exists. */
    protected fun presented(activity: FragmentActivity): Fragment? =
        (activity.supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)
            ?.childFragmentManager?.fragments?.firstOrNull { it.view != null }
}
