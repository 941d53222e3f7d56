/*
 * Tests sharing into ShareActivity and ShareViewModel. Shared text is split into content and
 * source, and tags typed on the sheet are saved with it. A lone URL is saved as a URL, while a URL
 * followed by words is saved as text. An unreadable image or an unsupported type ends in an error
 * state, and without a token the button leads to login. Saves reach the stub server through a
 * queue, so tests wait for queued() to be empty before checking stored objects.
 */
package com.zalmeno.access

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.zalmeno.access.activities.ShareActivity
import com.zalmeno.access.activities.SplashActivity
import com.zalmeno.access.features.share.ShareFragment
import com.zalmeno.access.features.share.ShareViewModel
import com.zalmeno.access.webservice.ApiNetworkState
import kotlinx.android.synthetic.main.frag_share.btnTags
import kotlinx.android.synthetic.main.frag_share.shareTagInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShareActivityTest : AppTestBase() {
    /**
     * A plain-text SEND intent, the shape another app shares with.
     */
    private fun text(text: String) =
        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun share(text: String): Pair<ShareActivity, ShareFragment> {
        val activity = Robolectric.buildActivity(ShareActivity::class.java, text(text)).setup().get()
        return activity to activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ShareFragment
    }

    @Test
    fun sharedTextIsSavedCleanedWithItsTagsAndActivityFinishes() {
        signIn()
        val (activity, fragment) = share("\"Nice\" read https://x.example/a")
        waitUntil { fragment.btnTags.isEnabled }
        fragment.btnTags.performClick()
        // Tag entry takes the button's place.
        waitUntil { fragment.btnTags.visibility == View.INVISIBLE }
        val field = fragment.shareTagInput.findViewById<EditText>(R.id.edtTags)
        field.setText("reading")
        // Done with text in the field adds reading as a tag.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE) // empty field: done with the tags

        waitUntil { activity.isFinishing && queued().isEmpty() }
        val saved = server.objects().single()
        assertEquals("Nice read", saved.content)
        assertEquals("\"\" https://x.example/a", saved.source)
        assertEquals(listOf("reading"), saved.tags)
    }

    @Test
    fun aLoneUrlIsSavedAsItsUrlButAUrlFollowedByWordsAsText() {
        signIn()
        for (shared in listOf("https://x.example/a", "https://x.example/a read later")) {
            // Built straight from the intent's extras with the share type added, bypassing the UI.
            ShareViewModel(text(shared).extras!!.apply { putString(ShareFragment.shareType, "text/plain") })
                .didSaveTags(listOf())
            waitUntil { queued().isEmpty() }
        }
        // The lone URL is saved with null content and the URL as url. With trailing words the URL
        // is dropped and the words become the content.
        assertEquals(listOf(listOf(null, "https://x.example/a"), listOf("read later", null)),
            server.objects().map { listOf(it.content, it.url) })
    }

    @Test
    fun anUnreadableImageOrAnUnsupportedTypeEndsInError() {
        signIn()
        val uri = Uri.parse("content://gallery/images/gone")
        for (type in listOf("image/png", "video/mp4")) {
            val model = ShareViewModel(Bundle().apply {
                putString(ShareFragment.shareType, type)
                putParcelable(Intent.EXTRA_STREAM, uri)
            })
            model.didSaveTags(listOf())
            // The check runs straight after didSaveTags, so the Error state is already set by
            // then, for both the image URI that cannot be read and the video type.
            assertTrue(type, model.networkEvent.value is ApiNetworkState.Error)
        }
    }

    @Test
    fun withoutTokenTheButtonLeadsToLogin() {
        val (activity, fragment) = share("hi")
        // Without sign-in the button reads login. Tapping it finishes the activity and starts
        // SplashActivity.
        assertEquals(activity.getString(R.string.login), fragment.btnTags.text.toString())
        fragment.btnTags.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
