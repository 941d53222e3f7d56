/*
 * Opens the Compose share sheet with a shared plain-text note and reads its texts from the
 * semantics tree. It then clicks Import and expects the activity to finish and the note to reach
 * the stub server once the queue drains.
 */
package com.zalmeno.access

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.zalmeno.access.activities.share.NewShareSheetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NewShareSheetActivityTest : AppTestBase() {
    @Test
    fun importSendsTheSharedItemAndFinishes() {
        signIn()
        val intent = Intent(app, NewShareSheetActivity::class.java).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "a note").putExtra("objectType", "Note")
        val activity = Robolectric.buildActivity(NewShareSheetActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The content view's first child holds the Compose view, and that view's first child is
        // its root.
        val compose = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        val nodes = (compose as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        fun texts(i: Int) = nodes[i].config.getOrElse(SemanticsProperties.Text) { listOf() }.map { it.text }
        // With merging, the sheet shows exactly two texts: the object type and the button.
        assertEquals(listOf("Note", "Import"), nodes.indices.flatMap { texts(it) })

        // Runs the Import node's click action directly. Finishing happens at once, while the
        // upload completes later.
        nodes.single { texts(nodes.indexOf(it)) == listOf("Import") }.config[SemanticsActions.OnClick].action!!()
        assertTrue(activity.isFinishing)
        waitUntil { queued().isEmpty() }
        assertEquals("a note", server.objects().single().content)
    }
}
