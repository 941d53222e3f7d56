/*
 * Signs in, finds the profile page among MainActivity's fragments and checks that it loads the
 * settings page. It then sends signout from the page and confirms the dialog. The activity must
 * finish with the token cleared from memory and preferences, and SplashActivity must be started.
 */
package com.zalmeno.access

import android.content.DialogInterface
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.activities.SplashActivity
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.features.main.profile.ProfileFragment
import com.zalmeno.access.views.WebViewWrapper
import com.zalmeno.access.webservice.models.PostMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ProfileFragmentTest : AppTestBase() {
    @Test
    fun loadsSettingsAndConfirmedSignoutLogsOutToSplash() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var profile: ProfileFragment? = null
        // The fragment can exist before its view, so the wait also requires the view, which
        // requireView needs.
        waitUntil { main.supportFragmentManager.fragments.firstNotNullOfOrNull { it as? ProfileFragment }?.also { profile = it }?.view != null }
        val web = profile!!.requireView().findViewById<WebViewWrapper>(R.id.profileWeb)
        assertEquals("${server.baseUrl}/settings", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        web.onPostMessage!!(PostMessage("signout"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { main.isFinishing }
        assertNull(UserCache.token)
        assertNull(prefs.getString("TOKEN_KEY", null))
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
