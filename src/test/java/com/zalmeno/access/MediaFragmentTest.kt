/*
 * Tests the media page. A library pick uploads the image and returns the pager to cards, and a
 * pick at the quota limit presents the alert without uploading. A refused camera permission shows
 * a toast. pick presses the library button and answers the GET_CONTENT request with the PNG, which
 * is the path both upload tests share.
 */
package com.zalmeno.access

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.zalmeno.access.features.main.alert.AlertFragment
import com.zalmeno.access.features.main.camera.MediaFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MediaFragmentTest : AppTestBase() {
    /** Taps Library and answers the picker with the PNG. */
    private fun pick(media: MediaFragment) {
        media.requireView().findViewById<View>(R.id.btnLibrary).performClick()
        val activity = shadowOf(media.requireActivity())
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(pngUri()))
    }

    @Test
    fun libraryPickUploadsImageAndGoesBackToCards() {
        val media = mainPage<MediaFragment>()
        val pager = media.requireActivity().findViewById<ViewPager2>(R.id.pager)
        // Starts on page 2, so the return to page 1 can be seen.
        pager.currentItem = 2
        pick(media)
        waitUntil { server.objects().isNotEmpty() && pager.currentItem == 1 }
        assertEquals(server.uploads().single().id, server.objects().single().uploadId)
    }

    @Test
    fun pickAtLimitPresentsAlertAndUploadsNothing() {
        val media = mainPage<MediaFragment>()
        // The limit is lowered only after the page has made its first quota request.
        waitUntil { server.requests().any { it.uri.startsWith("/account/quota") } }
        server.quotaLimit = 0
        pick(media)
        waitUntil { presented(media.requireActivity()) is AlertFragment }
        assertTrue(server.uploads().isEmpty())
    }

    @Test
    fun refusedCameraPermissionShowsToast() {
        val media = mainPage<MediaFragment>()
        // Opening the page requests CAMERA alone, and the denial is fed back under the same
        // request code.
        val request = shadowOf(media.requireActivity()).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        media.requireActivity().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast())
    }
}
