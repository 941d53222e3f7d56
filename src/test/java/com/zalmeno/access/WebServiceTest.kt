/*
 * Calls AppWebservice directly against the test server and checks the HTTP side of the app: the
 * headers its interceptors add, how ErrorHandler turns status codes, problem JSON and lost
 * connectivity into its error types, and how the quota call fails with the server's limit texts.
 * await subscribes and waits for either outcome; mapped passes an error through
 * ErrorHandler.transformThrowable as the app would.
 */
package com.zalmeno.access

import android.net.ConnectivityManager
import android.os.Build
import com.zalmeno.access.appmodels.AppLimitException
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.stub.BackendServer
import com.zalmeno.access.webservice.AppWebservice
import com.zalmeno.access.webservice.ErrorHandler
import com.zalmeno.access.webservice.models.ShareExt
import com.zalmeno.access.webservice.request.MindNote
import com.zalmeno.access.webservice.request.UploadRequest
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebServiceTest : AppTestBase() {
    /** The value or error the call ends with, delivered on the main thread as the app gets it. */
    private fun await(single: Single<*>): Any {
        var result: Any? = null
        // Both the value and the error land in result, so await returns whichever one ends the
        // Single.
        single.subscribe({ result = it }, { result = it })
        waitUntil { result != null }
        return result!!
    }

    private fun mapped(single: Single<*>) = ErrorHandler.transformThrowable(await(single) as Throwable, app)

    @Test
    fun callsCarryTheInterceptorHeaders() {
        UserCache.userAgent = null
        server.putAccount(BackendServer.Account("g-1"))
        await(AppWebservice.getToken("g-1", false))
        val token = signIn().token
        await(AppWebservice.getQuota())
        await(AppWebservice.refreshToken())
        // The first three requests, taken in order as sign-in, quota and refresh.
        val (signin, quota, refresh) = server.requests().map { it.headers }
        for (headers in listOf(signin, quota, refresh)) {
            assertTrue(headers["accept"]!!.contains("application/json"))
            assertEquals("notely/1.0.15 Android/${Build.VERSION.RELEASE}", headers["user-agent"])
        }
        // Only the quota call carries the bearer token, while only sign-in and refresh carry
        // device-size.
        assertNull(signin["authorization"])
        assertEquals("Bearer $token", quota["authorization"])
        assertNotNull(signin["device-size"])
        assertNotNull(refresh["device-size"])
        assertNull(quota["device-size"])
    }

    @Test
    fun serverErrorsMapToErrorHandlerTypes() {
        signIn()
        // A share id makes a second identical upload a conflict: the server answers 409, which
        // maps to the APIConflict object.
        val shared = UploadRequest("Note", "a", note = MindNote(""), share = ShareExt("s-1", "test"))
        await(AppWebservice.uploadRequest(shared))
        assertSame(ErrorHandler.APIConflict, mapped(AppWebservice.uploadRequest(shared)))
        // No content and no url gives 400, and the problem's detail becomes the ResponseError's
        // message.
        val empty = mapped(AppWebservice.uploadRequest(UploadRequest("Note", note = MindNote(""))))
        assertEquals("The object has neither content nor url.", (empty as ErrorHandler.ResponseError).message)
        assertEquals(400, empty.statusCode)
        // reset() drops all sessions, so the same token is now refused with 401, which maps to
        // InvalidTokenException.
        server.reset()
        assertTrue(mapped(AppWebservice.getQuota()) is ErrorHandler.InvalidTokenException)
    }

    @Test
    fun forbiddenUnknownAndOfflineMapToTheirTypes() {
        // handleErrorResponse is fed status, content type and body directly: 403 maps to
        // Forbidden, and a 502 HTML page to APIUnknownError.
        assertSame(ErrorHandler.Forbidden, ErrorHandler.handleErrorResponse(403, "application/problem+json", "{}"))
        assertTrue(ErrorHandler.handleErrorResponse(502, "text/html", "<html/>") is ErrorHandler.APIUnknownError)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        assertTrue(mapped(AppWebservice.getQuota()) is ErrorHandler.NoConnection)
    }

    @Test
    fun quotaAtLimitFailsWithTheServersSharingLimitTexts() {
        signIn()
        server.quotaLimit = 0
        // With limit 0 and nothing saved the quota is already full, so the call ends with an
        // AppLimitException whose sharing-limit resources carry the server's texts.
        val limit = (await(AppWebservice.getQuotaAndSharingLimit()) as AppLimitException).sharingLimit.resources
        assertEquals("You have reached your limit", limit.title)
        assertEquals("You have saved 0 of 0 items. Remove some to save more.", limit.subtitle)
    }
}
