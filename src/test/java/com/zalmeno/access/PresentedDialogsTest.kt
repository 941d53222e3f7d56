/*
 * Presents card details and the alert through the pager's coordinator and checks each dialog's
 * content and its dismissal. Both are found under the tag dialog in the activity's fragment
 * manager. Their content lives in the dialog's child fragments, so tests wait for a child to exist
 * before reading views.
 */
package com.zalmeno.access

import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zalmeno.access.activities.MainActivity
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.features.main.cards.CardsViewModel
import com.zalmeno.access.features.main.cards.CardsFragment
import com.zalmeno.access.screens.MainScreens
import com.zalmeno.access.views.WebViewWrapper
import com.zalmeno.access.webservice.models.PostMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Details and the alert: the screens the pager's coordinator presents as dialogs. */
class PresentedDialogsTest : AppTestBase() {
    private lateinit var main: MainActivity
    /**
     * Null when no dialog is showing, which is how dismissal is detected.
     */
    private val dialog get() = main.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment?

    @Before
    fun openPager() {
        signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun cards(): CardsFragment {
        var cards: CardsFragment? = null
        // The cards fragment appears among the activity's fragments some time after setup, so the
        // test waits for it.
        waitUntil { main.supportFragmentManager.fragments.firstNotNullOfOrNull { it as? CardsFragment }?.also { cards = it } != null }
        return cards!!
    }

    @Test
    fun selectedCardLoadsItsPageAndCloseCardDismisses() {
        (cards().viewModel as CardsViewModel).didSelectCard(PostMessage("openCard", id = "c7"))
        waitUntil { dialog?.childFragmentManager?.fragments?.isNotEmpty() == true }
        val web = dialog!!.childFragmentManager.fragments[0].requireView().findViewById<WebViewWrapper>(R.id.webDetail)
        assertEquals("${server.baseUrl}/cards/c7", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // A closeCard message from the details page dismisses the dialog.
        web.onPostMessage!!(PostMessage("closeCard"))
        waitUntil { dialog == null }
    }

    @Test
    fun alertShowsTextsAndOkayDismisses() {
        (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as ModellableFragment<*>).coordinateDelegate!!
            .present(MainScreens.AlertScreen("Limit", "Remove some"))
        waitUntil { dialog?.childFragmentManager?.fragments?.isNotEmpty() == true }
        val view = dialog!!.requireView()
        assertEquals("Limit", view.findViewById<TextView>(R.id.txtDesc).text.toString())
        assertEquals("Remove some", view.findViewById<TextView>(R.id.txtSubDesc).text.toString())

        view.findViewById<TextView>(R.id.btnOkay).performClick()
        waitUntil { dialog == null }
    }
}
