/*
 * Runs the tags screen inside ShareActivity opened with a text/plain share, presenting it through
 * the share fragment's coordinator. Every event published on AppObservables.eventSubject is
 * collected, so the test can check that Add emits the remaining tag list followed by true, after
 * Done has made chips and a tap has removed one.
 */
package com.zalmeno.access

import android.content.Intent
import android.view.inputmethod.EditorInfo
import com.zalmeno.access.activities.ShareActivity
import com.zalmeno.access.coordinators.ModellableFragment
import com.zalmeno.access.screens.ShareScreens
import com.zalmeno.access.utils.AppObservables
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.frag_tags.btnAddTags
import kotlinx.android.synthetic.main.frag_tags.edtTags
import kotlinx.android.synthetic.main.frag_tags.recycler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class TagsFragmentTest : AppTestBase() {
    @Test
    fun doneAddsAChipATapRemovesItAndAddEmitsTheTags() {
        val events = mutableListOf<Any>()
        // The subject is replaced before the activity is built, so the screens publish into this
        // one and nothing is missed.
        AppObservables.eventSubject = PublishSubject.create<Any>().also { it.subscribe { e -> events += e } }
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")
        val activity = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        val share = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ModellableFragment<*>
        val tags = share.coordinateDelegate!!.present(ShareScreens.TagsScreen())
        waitUntil { tags.view != null }

        listOf("work", "home").forEach { tags.edtTags.apply { setText(it) }.onEditorAction(EditorInfo.IME_ACTION_DONE) }
        waitUntil { tags.recycler.childCount == 2 }
        // Child 0 is the first chip, "work"; tapping it removes it, leaving "home".
        tags.recycler.getChildAt(0).performClick()
        waitUntil { tags.recycler.childCount == 1 }
        tags.btnAddTags.performClick()

        // The tag list comes first, then true.
        assertEquals(listOf(listOf("home"), true), events)
        // After Add the fragment tagged dialog must also be removed.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("dialog") == null }
    }
}
