/*
 * Tests Google sign-in through MainActivity's LoginFragment against the stub backend. A known
 * account that is not onboarded lands on onboarding, and an onboarded one lands on the pager. An
 * unknown account shows the server's message until registering creates it. The Google result is
 * delivered by calling the fragment's onActivityResult with code 888 and a built account. The
 * activity is created lazily on first use, so each test's server setup runs before the first
 * screen is shown.
 */
package com.zalmeno.access

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.features.initial.LoginFragment
import com.zalmeno.access.features.initial.OnboardingFragment
import com.zalmeno.access.fragments.pager.PagerFragment
import com.zalmeno.access.stub.BackendServer
import com.zalmeno.access.views.WebViewWrapper
import com.zalmeno.access.webservice.models.PostMessage
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginFragmentTest : AppTestBase() {
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The host's part: hands LoginFragment the Google sign-in result for the account idToken stands for. */
    private fun deliverGoogleResult(idToken: String) = (shown() as LoginFragment).onActivityResult(888, Activity.RESULT_OK,
        Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(null, idToken, null, null, null, null, null, 0L, "g", emptySet<Scope>())))

    @Test
    fun googleResultSignsInThenOnboardingDismissOpensPager() {
        server.putAccount(BackendServer.Account("g-1", isOnboarded = false))
        deliverGoogleResult("g-1")

        waitUntil { shown() is OnboardingFragment }
        // The id token is posted as a form field to /google/signin, exactly once.
        assertEquals("id_token=g-1", server.requests().single { it.uri == "/google/signin" }.body)
        // The token stored under TOKEN_KEY decodes to the one cached in memory.
        assertEquals(UserCache.token, Json.decodeFromString(AppToken.serializer(), prefs.getString("TOKEN_KEY", null)!!))
        assertNotNull(prefs.getString("USER_KEY", null))
        val web = shown()!!.requireView().findViewById<WebViewWrapper>(R.id.web)
        assertEquals("${server.baseUrl}/onboarding", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // Dismissing onboarding from the page replaces it with the pager, leaving a single
        // back-stack entry.
        web.onPostMessage!!(PostMessage("dismissOnboardView"))
        waitUntil { shown() is PagerFragment }
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun unknownAccountShowsServerDetailAndRegisteringCreatesIt() {
        deliverGoogleResult("g-2")
        val error = main.findViewById<TextView>(R.id.txtError)
        waitUntil { error.text.isNotEmpty() }
        // The text shown is the message the server returned for the unknown account.
        assertEquals("There is no account for this Google account. Register to create one.", error.text.toString())

        // btnAction switches to registering, so the same Google result now creates the account.
        main.findViewById<TextView>(R.id.btnAction).performClick()
        deliverGoogleResult("g-2")
        waitUntil { shown() is OnboardingFragment }
        assertNotNull(server.account("g-2"))
    }

    @Test
    fun onboardedAccountOpensPagerAsRoot() {
        server.putAccount(BackendServer.Account("g-3"))
        deliverGoogleResult("g-3")
        waitUntil { shown() is PagerFragment }
        // An Account built without isOnboarded = false arrives as onboarded in UserCache.user.
        assertTrue(UserCache.user!!.hasOnboarded)
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
    }
}
