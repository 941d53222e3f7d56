/*
 * Drives ShareService end to end under Robolectric against the test HTTP server. Items are queued
 * either by FileStorageHelper.saveContent or by ShareViewModel.didSaveTags, the service is
 * restarted so it picks them up, and each test waits for the queue to drain (or an activity to
 * start) before checking what the server stored, which requests it saw and which tokens it issued.
 * Every test that saves signs in first, so the service has an access token to send.
 */
package com.zalmeno.access

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.zalmeno.access.activities.AlertActivity
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.features.share.ShareFragment
import com.zalmeno.access.features.share.ShareViewModel
import com.zalmeno.access.services.ShareService
import com.zalmeno.access.utils.FileStorageHelper
import com.zalmeno.access.webservice.models.ContentShare
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShareServiceTest : AppTestBase() {
    /**
     * Built lazily, so a test that never touches the service does not create it; the tests call
     * restart() after each save so it takes up the new queue entries.
     */
    private val service by lazy { Robolectric.buildService(ShareService::class.java).create().get() }

    @Test
    fun sharedImageIsUploadedAndSavedWithItsTags() {
        signIn()
        // An 8x8 bitmap compressed to PNG gives real image bytes for the content resolver to hand
        // back for the Uri below.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://gallery/images/1")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        ShareViewModel(Bundle().apply {
            putString(ShareFragment.shareType, "image/png")
            putParcelable(Intent.EXTRA_STREAM, uri)
        }).didSaveTags(listOf("pic"))

        // The wait ends once no queued name ends with .jpg; the upload is then expected as
        // image/jpg although the share was typed image/png.
        waitUntil { queued().none { it.endsWith(".jpg") } }
        val upload = server.uploads().single()
        assertEquals("image/jpg", upload.contentType)
        // The stored object must name the upload's id, so the object save has to follow the upload
        // PUT.
        assertEquals(upload.id, server.objects().single().uploadId)
        assertEquals(listOf("pic"), server.objects().single().tags)
    }

    @Test
    fun aBoundClientReachesTheService() {
        assertTrue((service.onBind(Intent()) as ShareService.ShareServiceBinder).service === service)
    }

    @Test
    fun aConflictDropsTheItem() {
        signIn()
        val share = ContentShare("hello", listOf())
        // The same share is queued and sent twice; the second POST /objects is refused, and the
        // test expects that refusal to drop the item instead of keeping it: one stored object, two
        // POSTs, an empty queue.
        repeat(2) {
            FileStorageHelper.saveContent(share)
            service.restart()
            waitUntil { queued().isEmpty() }
        }
        assertEquals(1, server.objects().size)
        assertEquals(2, server.requests().count { it.method == "POST" && it.uri == "/objects" })
    }

    @Test
    fun aStaleTokenIsRefreshedOnceAndTheItemSaved() {
        val first = signIn()
        // Only the access token is replaced; expiry and refresh token stay valid, so the first
        // save is refused and the service must refresh. Two issued tokens means sign-in plus
        // exactly one refresh, and the cache must hold the newest.
        UserCache.token = AppToken("stale", first.expires, first.refreshToken)
        FileStorageHelper.saveContent(ContentShare("hello", listOf()))
        service.restart()

        waitUntil { queued().isEmpty() }
        assertEquals(1, server.objects().size)
        assertEquals(2, server.issuedTokens().size)
        assertEquals(server.issuedTokens().last().token, UserCache.token!!.token)
    }

    @Test
    fun theLimitShowsTheServersTextsAndKeepsTheItem() {
        signIn()
        // With a limit of 0 the quota is full before anything is saved, so the server's texts read
        // 0 of 0 and the item stays queued as .json.
        server.quotaLimit = 0
        FileStorageHelper.saveContent(ContentShare("hello", listOf()))
        service.restart()

        var started: Intent? = null
        // nextStartedActivity hands each intent out once, so it is kept in started as soon as it
        // appears.
        waitUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(AlertActivity::class.java.name, started!!.component!!.className)
        assertEquals("You have reached your limit", started!!.getStringExtra("headline"))
        assertEquals("You have saved 0 of 0 items. Remove some to save more.", started!!.getStringExtra("subheadline"))
        assertTrue(queued().single().endsWith(".json"))
    }
}
