/*
 * Drives the cards page through its web view: the URL and cookie it loads with, the page's post
 * messages, the native notes sheet, the file chooser and external links. Each test gets the
 * fragment from mainPage and checks results against the stub server. Messages the page would send
 * are injected by calling the wrapper's onPostMessage handler directly. Results that arrive later
 * are awaited with waitUntil.
 */
package com.zalmeno.access

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.zalmeno.access.activities.SplashActivity
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.features.main.alert.AlertFragment
import com.zalmeno.access.features.main.cards.CardsFragment
import com.zalmeno.access.features.main.cards.CardsViewModel
import com.zalmeno.access.features.main.details.DetailsFragment
import com.zalmeno.access.views.WebViewWrapper
import com.zalmeno.access.webservice.models.PostMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf

class CardsFragmentTest : AppTestBase() {
    /**
     * Robolectric shadow of the inner WebView, which records the last loaded URL, its extra
     * headers and the last evaluated script.
     */
    private fun CardsFragment.web() = shadowOf(requireView().findViewById<WebView>(R.id.webView))

    @Test
    fun loadsCardsAndOpenCardPresentsDetails() {
        val cards = mainPage<CardsFragment>()
        assertEquals(server.baseUrl + "/cards", cards.web().lastLoadedUrl)
        // The cached session token is sent as the _jwt cookie on the page load.
        assertEquals("_jwt=" + UserCache.token!!.token, cards.web().lastAdditionalHttpHeaders["Cookie"])
        val settings = cards.requireView().findViewById<WebView>(R.id.webView).settings
        // Both file-URL access flags must be off; the check fails if either one is on.
        assertFalse(settings.allowUniversalAccessFromFileURLs || settings.allowFileAccessFromFileURLs)
        val post = cards.requireView().findViewById<WebViewWrapper>(R.id.mainWeb).onPostMessage!!
        // An openCard message without an id must present nothing. The looper is idled first, so
        // any presentation would already have happened before the null check.
        post(PostMessage("openCard"))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(presented(cards.requireActivity()))
        post(PostMessage("openCard", id = "c7"))
        // With an id the details screen is presented, but not at once, so the test waits for it.
        waitUntil { presented(cards.requireActivity()) is DetailsFragment }
    }

    @Test
    fun notesSheetFollowsTextAndSavesQuotedCreateScript() {
        val view = mainPage<CardsFragment>().requireView()
        val input = view.findViewById<EditText>(R.id.edtInput)
        val save = view.findViewById<View>(R.id.btnSave)
        // Typing shows the save button and hides the placeholder. The embedded quotes test
        // escaping in the generated script.
        input.setText("He said \"hi\"")
        assertEquals(View.VISIBLE, save.visibility)
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.txtPlaceholder).visibility)
        save.performClick()
        val script = shadowOf(view.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript
        // Traced: the input He said "hi" becomes the JS string "He said \"hi\"" inside a create
        // call with empty tags. The script itself is the failure message.
        assertTrue(script, script.contains("state.api.create({\ntags: [],\ntext: \"He said \\\"hi\\\"\"\n});"))
        // After saving, the field is cleared and the button is hidden again.
        assertEquals("", input.text.toString())
        assertEquals(View.INVISIBLE, save.visibility)
    }

    @Test
    fun limitPresentsAlertAndInvalidTokenRestartsAtSplash() {
        // A quota of zero puts the account at its limit from the first load, so the alert appears.
        server.quotaLimit = 0
        val cards = mainPage<CardsFragment>()
        waitUntil { presented(cards.requireActivity()) is AlertFragment }
        val alert = presented(cards.requireActivity())!!.requireView()
        assertEquals("You have reached your limit", alert.findViewById<TextView>(R.id.txtDesc).text.toString())
        // After server.reset(), uploading a note ends the session: the app restarts at
        // SplashActivity and the cached token is cleared.
        server.reset()
        (cards.viewModel as CardsViewModel).willUploadContent("note")
        assertTrue(launchNextStarted() is SplashActivity)
        assertNull(UserCache.token)
    }

    @Test
    fun fileChooserRunsThePickerAndHandsTheImageToThePage() {
        val cards = mainPage<CardsFragment>()
        var handed: Array<Uri>? = null
        // Only the callback argument is supplied. The fragment starts a picker for a result and
        // later passes the chosen URIs to that callback.
        cards.requireView().findViewById<WebViewWrapper>(R.id.mainWeb).chromeClient
            .onShowFileChooser(null, { handed = it }, null)
        val activity = shadowOf(cards.requireActivity())
        val request = activity.nextStartedActivityForResult
        val picked = pngUri()
        // The picker's result carries the PNG URI, which must reach the callback as a one-element
        // array.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), handed)
    }

    @Test
    fun onOpenLinkReceivesTheExternalLinks() {
        val web = mainPage<CardsFragment>().requireView().findViewById<WebViewWrapper>(R.id.mainWeb)
        var opened: Uri? = null
        web.onOpenLink = { opened = it }
        val link = Uri.parse("https://elsewhere.example/a")
        // A dynamic proxy implements WebResourceRequest, answering getUrl with the link and null
        // for every other method.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            if (method.name == "getUrl") link else null
        } as WebResourceRequest
        // Returning true means the web view does not load the link itself; the link is handed to
        // onOpenLink instead.
        assertTrue(web.webClient.shouldOverrideUrlLoading(null, request))
        assertEquals(link, opened)
    }
}
