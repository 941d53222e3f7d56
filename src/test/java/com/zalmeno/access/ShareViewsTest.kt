/*
 * Checks TagInputView and the character spacing of TextViewEx under Robolectric. The tag view is
 * hosted in a freshly set up ShareActivity; its recent tags and suggestions come from the server,
 * so tests seed tags by queuing a ContentShare and running the share service until the queue is
 * empty. The spacing tests read the Spanned text back to see the inserted no-break spaces and
 * their ScaleXSpans.
 */
package com.zalmeno.access

import android.os.Looper
import android.text.Spanned
import android.text.style.ScaleXSpan
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.zalmeno.access.activities.ShareActivity
import com.zalmeno.access.utils.FileStorageHelper
import com.zalmeno.access.utils.startShareService
import com.zalmeno.access.views.TagInputView
import com.zalmeno.access.views.extensions.TextViewEx
import com.zalmeno.access.webservice.models.ContentShare
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShareViewsTest : AppTestBase() {
    private fun tagInput(): TagInputView {
        val activity = Robolectric.buildActivity(ShareActivity::class.java).setup().get()
        return TagInputView(activity).also { activity.setContentView(it) }
    }

    @Test
    fun theSameTagTwiceMakesOneChip() {
        val input = tagInput()
        val field = input.findViewById<EditText>(R.id.edtTags)
        // Done with the same text twice must yield one tag, so getTagsToUpload holds a single
        // entry.
        repeat(2) { field.setText("work"); field.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals(listOf("work"), input.getTagsToUpload())
    }

    @Test
    fun recentTagsOfferAtMostThreeAndAPickedOneBecomesAChip() {
        signIn()
        // Four tags on one object each count once, so the server lists them by name, a to d; the
        // spinner should show its header and only the first three.
        FileStorageHelper.saveContent(ContentShare("seed", listOf("a", "b", "c", "d")))
        app.startShareService()
        waitUntil { queued().isEmpty() }
        val input = tagInput()
        val spinner = input.findViewById<Spinner>(R.id.spinnerRecentTags)
        fun offered() = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
        waitUntil { spinner.adapter != null }
        // Moves the main looper's clock on by 200 ms so delayed posts run before the adapter is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf("RECENT TAGS", "a", "b", "c"), offered())

        // Index 2 is "b", since index 0 is the header. Once picked it becomes a chip and leaves
        // the offer, so "d" moves up to keep three choices.
        spinner.setSelection(2)
        waitUntil { input.getTagsToUpload() == listOf("b") }
        assertEquals(listOf("RECENT TAGS", "a", "c", "d"), offered())
    }

    @Test
    fun aFailedSearchLeavesLaterSuggestionsWorking() {
        val input = tagInput() // signed out: its first search, for "", fails
        waitUntil { server.requests().any { it.uri.startsWith("/tags/suggest") } }
        // The real sleep gives the failed request's answer time to arrive before idle() runs what
        // was posted to the main looper.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        signIn()
        FileStorageHelper.saveContent(ContentShare("seed", listOf("work")))
        app.startShareService()
        waitUntil { queued().isEmpty() }
        // "wor" matches the seeded "work" by prefix; seeing it as the suggestion shows the earlier
        // failure did not stop later searches.
        input.findViewById<EditText>(R.id.edtTags).setText("wor")
        waitUntil { input.findViewById<TextView>(R.id.txtSuggestion).text.toString() == "work" }
    }

    @Test
    fun spacingAgainStartsFromTheUnspacedText() {
        // Spacing 4.0 then 9.0 must not add a second set of spaces: the text stays one no-break
        // space per gap, each span now scaled to 1.
        val view = TextViewEx(app).apply { text = "abc"; setCharSpacing(4.0); setCharSpacing(9.0) }
        val text = view.text as Spanned
        assertEquals("a\u00A0b\u00A0c", text.toString())
        assertEquals(listOf(1f, 1f), text.getSpans(0, text.length, ScaleXSpan::class.java).map { it.scaleX })
    }

    @Test
    fun charSpacingPutsScaledNoBreakSpacesBetweenCharacters() {
        val text = TextViewEx(app).apply { text = "abc"; setCharSpacing(4.0) }.text as Spanned
        assertEquals("a\u00A0b\u00A0c", text.toString())
        val spans = text.getSpans(0, text.length, ScaleXSpan::class.java)
        // Spans sit on the inserted spaces at offsets 1 and 3; at spacing 4.0 each scales its
        // space to 0.5 of its width.
        assertEquals(listOf(1 to 0.5f, 3 to 0.5f), spans.map { text.getSpanStart(it) to it.scaleX })
    }
}
