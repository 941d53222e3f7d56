/*
 * Exercises the cards page's click and result handlers one at a time. Each listener is built with
 * the live fragment and its bottom-sheet behaviour and called directly rather than through a tap.
 * The sheet helper forces a starting state and waits for it to settle, because later checks depend
 * on it. Uploads are confirmed through the stub server's stored objects and uploads.
 */
package com.zalmeno.access

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.activity.result.ActivityResult
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN
import com.zalmeno.access.features.main.cards.CardsFragment
import com.zalmeno.access.features.main.cards.ExpandSheetOnClickListener
import com.zalmeno.access.features.main.cards.HideKeyboardAndCollapseListener
import com.zalmeno.access.features.main.cards.ProfileImageResultCallback
import com.zalmeno.access.features.main.cards.SendInputAndCollapseListener
import com.zalmeno.access.features.main.cards.StoragePermissionRequestListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CardsHandlersTest : AppTestBase() {
    /**
     * Sets the bottom container's sheet state and blocks until the behaviour reports it. State
     * changes may settle later, so without the wait tests would race.
     */
    private fun CardsFragment.sheet(state: Int) =
        BottomSheetBehavior.from(requireView().findViewById<View>(R.id.containerBottom)).also {
            it.state = state
            waitUntil { it.state == state }
        }

    @Test
    fun sendInputUploadsNoteClearsInputAndCollapses() {
        val cards = mainPage<CardsFragment>()
        val sheet = cards.sheet(STATE_EXPANDED)
        val input = cards.requireView().findViewById<EditText>(R.id.edtInput)
        input.setText("remember milk")
        SendInputAndCollapseListener(cards, sheet).onClick(null)
        // The input is cleared at once, while the upload and the collapse finish later, hence the
        // wait below.
        assertEquals("", input.text.toString())
        waitUntil { server.objects().isNotEmpty() && sheet.state == STATE_COLLAPSED }
        // The note is stored with type Note and the typed text as its content.
        assertEquals("Note" to "remember milk", server.objects().single().let { it.type to it.content })
    }

    @Test
    fun imageResultUploadsPictureAndToastsWithoutOne() {
        val cards = mainPage<CardsFragment>()
        // A result with no data URI ends in the toast instead of an upload.
        ProfileImageResultCallback(cards).onActivityResult(ActivityResult(Activity.RESULT_OK, Intent()))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to save image." }
        ProfileImageResultCallback(cards).onActivityResult(ActivityResult(Activity.RESULT_OK, Intent().setData(pngUri())))
        waitUntil { server.objects().isNotEmpty() }
        // The stored object refers to the single uploaded file by its upload id.
        assertEquals(server.uploads().single().id, server.objects().single().uploadId)
    }

    @Test
    fun expandActsOnlyOnCollapsedSheetAndHideCollapses() {
        val cards = mainPage<CardsFragment>()
        val sheet = cards.sheet(STATE_HIDDEN)
        // Expanding from hidden does nothing; only a collapsed sheet expands.
        ExpandSheetOnClickListener(sheet).onClick(null)
        assertEquals(STATE_HIDDEN, sheet.state)
        cards.sheet(STATE_COLLAPSED)
        ExpandSheetOnClickListener(sheet).onClick(null)
        waitUntil { sheet.state == STATE_EXPANDED }
        // Collapses the expanded sheet again.
        HideKeyboardAndCollapseListener(cards, sheet).onClick(null)
        waitUntil { sheet.state == STATE_COLLAPSED }
    }

    @Test
    fun storagePermissionListenerRequestsStorageAndCamera() {
        val cards = mainPage<CardsFragment>()
        // Invoked as a dialog click. The request goes through the activity with request code 1 for
        // storage read, storage write and camera, in that order.
        StoragePermissionRequestListener(cards.requireActivity(), cards).onClick(null, 0)
        val request = shadowOf(cards.requireActivity()).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA), request.requestedPermissions.toList())
    }
}
