/*
 * Maps failed HTTP responses and other throwables into a small set of app error types and
 * user-facing messages. handleErrorResponse works from a raw status, content type and body, while
 * transformThrowable works from a Retrofit HttpException or another throwable; both apply the same
 * status rules. getErrorMessage turns the results into display text.
 */
package com.zalmeno.access.webservice

import android.content.Context
import com.zalmeno.access.utils.ConnectivityUtil
import com.zalmeno.access.webservice.models.JSONError
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import retrofit2.HttpException

object ErrorHandler{
    const val API_INVALID_SESSION = 400
    private const val API_UNAUTHORIZED = 401
    private const val API_FORBIDDEN = 403
    private const val API_CONFLICT = 409

    /**
     * Ignores unknown keys so that problem bodies with extra members still decode into JSONError.
     */
    private val jsonDecoder = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Checks in order: 401 gives InvalidTokenException, 409 gives APIConflict and 403 gives
     * Forbidden. Otherwise, a Content-Type whose media type is application/problem+json, once any
     * parameters after ';' are removed, gives ResponseError with the body's detail. Anything else
     * gives APIUnknownError naming the status and content type. For example, 422 with
     * application/problem+json; charset=utf-8 yields ResponseError(detail, 422).
     */
    fun handleErrorResponse(
        statusCode: Int,
        responseContentType: String,
        jsonResponseString: String?
    ): Throwable {
        if(statusCode == API_UNAUTHORIZED) return InvalidTokenException("")
        else if (statusCode == API_CONFLICT) return APIConflict
        else if(statusCode == API_FORBIDDEN) return Forbidden
        else if(responseContentType.substringBefore(';').trim() == "application/problem+json") {
            var message = ""
            try {
                // A null body makes !! throw, which the catch below also absorbs.
                message = jsonDecoder.decodeFromString<JSONError>(jsonResponseString!!).detail
            } catch (e: Exception) {
                // an unreadable problem body leaves the message empty
            }

            return ResponseError(message, statusCode)
        }
        return APIUnknownError.errorFrom(statusCode, responseContentType)
    }

    @Throws(IOException::class)
    fun transformThrowable(throwable: Throwable, context: Context): Throwable {
        val isConnected = ConnectivityUtil.isConnected(context)

        if (!isConnected) {
            return NoConnection("")
        }
        if (throwable is HttpException) {
            val statusCode = throwable.code()
            val responseContentType = throwable.response()?.headers()?.get("Content-Type") ?: ""

            if (statusCode == API_UNAUTHORIZED) {
                return InvalidTokenException("")
            }
            if (statusCode == API_FORBIDDEN) {
                return Forbidden
            }
            if (statusCode == API_CONFLICT) {
                return APIConflict
            }
            if (responseContentType.substringBefore(';').trim() == "application/problem+json") {
                var message = ""
                val jsonResponseString = throwable.response()?.errorBody()?.string()
                try {
                    message = jsonDecoder.decodeFromString<JSONError>(jsonResponseString!!).detail
                } catch (e: Exception) {
                    // an unreadable problem body leaves the message empty
                }
                return ResponseError(message, statusCode)
            }
            return APIUnknownError.errorFrom(statusCode, responseContentType)
        }
        if (throwable is UnknownHostException) return NoConnection("")
        return throwable
    }

    /**
     * InvalidTokenException maps to an empty string; APIConflict and unlisted types fall back to
     * their own message, or to an empty string when they have none.
     */
    fun getErrorMessage(throwable: Throwable): String {
        if (throwable is ResponseError) {
            return throwable.message ?: ""
        }
        if (throwable is NoToken) return "You are not signed in. Sign in and try again."
        if(throwable is Forbidden) return "You are not authorized to do that."
        if (throwable is NoConnection) return "There was a problem connecting to the notely servers. Try again in a minute."
        if (throwable is InvalidTokenException) return ""
        if (throwable is APIUnknownError) {
            return throwable.message ?: ""
        }
        return throwable.message ?: ""
    }

    class InvalidTokenException(message: String) : Throwable(message)
    class ResponseError(
        override val message: String,
        val statusCode: Int
    ) : Throwable(message)

    class APIUnknownError(message: String) : Throwable(message) {
        companion object {
            fun errorFrom(statusCode: Int, contentType: String): APIUnknownError {
                return APIUnknownError("Something went wrong. Http Status = $statusCode. Content-Type: ${contentType}")
            }
        }
    }

    class NoToken(
        override val message: String
    ) : Throwable(message)

    class NoConnection(
        override val message: String
    ) : Throwable(message)

    object Forbidden : Throwable()
    object APIConflict : Throwable()
}
