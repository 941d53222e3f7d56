/*
 * Wraps the Retrofit endpoints with threading, session caching and error mapping for the rest of
 * the app. Most methods call AppInterface, run the network work on the IO scheduler and deliver
 * results on the Android main thread. uploadData and saveImage instead build raw OkHttp requests
 * wrapped in Single.create. Token state flows through UserCache: refreshToken writes it and saves
 * it to prefs, saveImage reads it and retries once after a refresh, and getAccountAndViews sets
 * the isDev flag that steers later requests to another host. Responses outside the success range
 * go through handleResponse to ErrorHandler.
 */
package com.zalmeno.access.webservice

import android.graphics.Bitmap
import android.util.Log
import com.zalmeno.access.MainApplication
import com.zalmeno.access.appmodels.AppLimitException
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.appmodels.AppUser
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.prefs
import com.zalmeno.access.utils.FileUtils
import com.zalmeno.access.webservice.models.AuthToken
import com.zalmeno.access.webservice.models.LinkViews
import com.zalmeno.access.webservice.models.PostMessage
import com.zalmeno.access.webservice.models.Resources
import com.zalmeno.access.webservice.models.ShareExt
import com.zalmeno.access.webservice.models.SharingLimit
import com.zalmeno.access.webservice.models.UploadImage
import com.zalmeno.access.webservice.request.UploadImageRequest
import com.zalmeno.access.webservice.request.UploadRequest
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object AppWebservice {
    /**
     * Built once, when this object is first accessed, from MainApplication.appContext.
     */
    private val webservice = AppInterface.build(MainApplication.appContext)
    /**
     * Collects the inner subscriptions that saveImage opens for its refresh-and-retry path; they
     * are not tied to the disposal of the outer Single.
     */
    internal val compositeDisposable = CompositeDisposable()

    /**
     * Signs in with a provider id token through the google sign-in path. When willRegister is set,
     * the form also carries createAccount=true. Only the field names are logged, not the token.
     */
    fun getToken(token: String, willRegister: Boolean): Single<AuthToken> {
        var fields = mutableMapOf<String, String>(
            "id_token" to token
        )
        if (willRegister) {
            fields = mutableMapOf(
                "id_token" to token,
                "createAccount" to "true"
            )
        }
        Log.e("WEB", "fields ${fields.keys}")
        return webservice.token("google", fields).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread())
    }

    /**
     * Exchanges the cached refresh token for a new access token; with no cached token, the
     * refresh_token field is sent empty. On success the flatMap, running on the main thread after
     * observeOn, replaces UserCache.token and UserCache.user. It writes both as JSON to prefs
     * under TOKEN_KEY and USER_KEY, then re-emits the server response unchanged.
     */
    fun refreshToken(): Single<AuthToken> {
        val fields = mutableMapOf<String, String>(
            "grant_type" to "refresh_token",
            "refresh_token" to (UserCache.token?.refreshToken ?: "")
        )
        Log.e("WEB", "refresh fields ${fields.keys}")
        return webservice.refreshToken(fields)
            .subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()).flatMap {
                // The server may omit a new refresh token; in that case the old one is kept so the
                // next refresh still has one to send.
                val refreshToken = it.refreshToken ?: UserCache.token?.refreshToken
                val appToken = AppToken(it.token, it.expires, refreshToken)
                UserCache.token = appToken
                val user = AppUser(it.user.isOnboarded, it.user.isOnWaitList)
                UserCache.user = user
                prefs.edit().putString("TOKEN_KEY", Json.encodeToString(appToken)).apply()
                prefs.edit().putString("USER_KEY", Json.encodeToString(user)).apply()
                Single.just(it)
            }
    }

    /**
     * Posts the two note strings as a new object, with null in the third position and a freshly
     * created ShareExt.
     */
    fun upload(notes: String, mindNotes: String) = webservice.upload(
        UploadRequest(notes, mindNotes, null, ShareExt.create())
    ).subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

    fun uploadRequest(request: UploadRequest) =
        webservice.upload(request).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread())

    fun uploadImage(imageId: String, mindNote: String) =
        webservice.uploadImage(
            UploadImageRequest(imageId, mindNote, ShareExt.create())
        ).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread())

    /**
     * Turns the bitmap into bytes with FileUtils.getBitmapStream and PUTs them as image/jpg to the
     * given upload URL.
     */
    fun uploadImageBitmap(url: String, token: String, img: Bitmap) =
        uploadData(url, token, "image/jpg", FileUtils.getBitmapStream(img))

    /**
     * PUTs raw bytes to the given upload URL with the given bearer token, on a fresh OkHttp client
     * outside Retrofit, so RequestInterceptor's host rewrite and headers do not apply. Body
     * logging is on, but the Authorization header is redacted. The callback decodes the JSON reply
     * into UploadImage, ignoring unknown keys. A status outside 200..300, or a failed decode,
     * becomes the Single's error.
     */
    fun uploadData(url: String, token: String, mimeType: String, data: ByteArray) =
        Single.create<UploadImage> { single ->
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging.redactHeader("Authorization")
            val client = OkHttpClient().newBuilder().addInterceptor(logging).build()
            val mediaType = mimeType.toMediaTypeOrNull()
            val body = data.toRequestBody(mediaType)
            val request = Request.Builder()
                .url(url)
                .method("PUT", body)
                .addHeader("Authorization", "Bearer $token")
                .addHeader("Content-Type", mimeType)
                .build()
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: Call, e: IOException) {
                    single.onError(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Recorded on any HTTP response, success or not, before the status is checked.
                    UserCache.lastUploadToken = token
                    val jsonResponseString = response.body?.string()
                    val exception = handleResponse(response, jsonResponseString)
                    if (exception != null) {
                        single.onError(exception)
                    } else {
                        jsonResponseString?.let {
                            try {
                                val image =
                                    Json { ignoreUnknownKeys = true }.decodeFromString<UploadImage>(
                                        it)
                                single.onSuccess(image)
                            } catch (e: Exception) {
                                single.onError(e)
                            }
                        }
                    }
                }
            })
        }.subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread())

    /**
     * Delegates to ErrorHandler.handleErrorResponse, where the status and content type select the
     * Throwable.
     */
    fun handleErrorResponse(
        statusCode: Int,
        responseContentType: String,
        jsonResponseString: String?
    ): Throwable {
        return ErrorHandler.handleErrorResponse(statusCode, responseContentType, jsonResponseString)
    }

    /**
     * Returns null when the status lies in 200..300 inclusive. Otherwise it returns the error
     * mapped from the status, the Content-Type header (empty when absent) and the body text
     * already read. For example, 401 yields InvalidTokenException, which saveImage uses to start a
     * token refresh.
     */
    fun handleResponse(response: Response, jsonResponseString: String?): Throwable? {
        response.apply {
            if (code !in 200..300) {
                val contentType = headers["Content-Type"] ?: ""
                return handleErrorResponse(code, contentType, jsonResponseString)
            }
        }
        return null
    }

    fun getUploadAuth() = webservice.uploadAuthorize()
        .subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

    internal fun getNativeViews() = webservice.nativeViews()
        .subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

    fun getQuota() = webservice.accountQuota()
        .subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

    fun getSharingLimitResources() = webservice.sharingLimit()
        .subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

    fun getAccount() = webservice.getAccount().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

    /**
     * Fetches the account first and sets UserCache.isDev when its environment equals development,
     * ignoring case; a missing environment counts as not development. Only then does it request
     * the native views, so that request's host, which NetworkConstants.apiPath chooses at send
     * time, already reflects the flag.
     */
    fun getAccountAndViews(): Single<LinkViews> = getAccount().flatMap {
        Log.e("APPWEB", "color scheme ---> ${it.colorScheme}")
        UserCache.isDev = it.environment?.equals("development", true) ?: false
        getNativeViews()
    }

    fun searchKeyword(keyword: String) = webservice.searchKeyword(keyword).subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

    // recentTags
    fun getRecentTags() = webservice.getRecentTags().subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

    /**
     * Emits true when the account is under quota and fails otherwise. With count 9 and limit 10,
     * the chain emits true with no further calls. With count 10 and limit 10, it fetches the
     * sharing-limit resources and then errors with AppLimitException carrying them. It never emits
     * false.
     */
    fun getQuotaAndSharingLimit(): Single<Boolean> {
        // Filled with the server's sharing limit once the quota is reached
        var sharingLimit = SharingLimit(Resources("", ""))
        return getQuota()
            .flatMap { Single.just(it.count >= it.limit) }
            .flatMap {
                if (it) {
                    getSharingLimitResources().flatMap { resourceLimit ->
                        sharingLimit = resourceLimit
                        Single.just(true)
                    }
                } else {
                    Single.just(false)
                }
            }
            .flatMap {
                // An exception thrown inside flatMap becomes the Single's error, so subscribers
                // see AppLimitException in onError.
                if (it) throw AppLimitException("quota reached", sharingLimit)
                Single.just(true)
            }
    }

    /**
     * POSTs an image object to the API's /objects path with a hand-built request on its own OkHttp
     * client, bypassing RequestInterceptor, and decodes the reply into PostMessage. On a 401, the
     * first attempt refreshes the token and calls itself once with isRetry = true. The retry reads
     * the new token from UserCache when it builds its headers. A second 401, or a failed refresh,
     * ends in the original InvalidTokenException.
     */
    fun saveImage(
        imageId: String,
        tags: List<String>? = null,
        mindNote: String,
        isRetry: Boolean = false,
        shareExt: ShareExt
    ): Single<PostMessage> = Single.create<PostMessage> { single ->
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        logging.redactHeader("Authorization")
        val client = OkHttpClient().newBuilder().addInterceptor(logging).build()
        val mediaType = "application/json".toMediaTypeOrNull()
        val imageRequest = UploadImageRequest("Image", imageId, tags, mindNote, shareExt = shareExt)
        val body = imageRequest.json().toRequestBody(mediaType)
        val request = Request.Builder()
          .url(NetworkConstants.apiPath + "/objects")
          .method("POST", body)
          .addHeader("authority", "web.service.example")
          .addHeader(
            "sec-ch-ua",
            "\"Google Chrome\";v=\"89\", \"Chromium\";v=\"89\", \";Not A Brand\";v=\"99\""
          )
          .addHeader("sec-ch-ua-mobile", "?0")
          .addHeader("user-agent", UserCache.userAgent ?: "")
          .addHeader("content-type", "application/json")
          .addHeader("accept", "*/*")
          .addHeader("authorization", "Bearer ${UserCache.token?.token}")
          .addHeader("origin", "https://web.service.example")
          .addHeader("sec-fetch-site", "same-origin")
          .addHeader("sec-fetch-mode", "cors")
          .addHeader("sec-fetch-dest", "empty")
          .addHeader("accept-language", "en-US,en;q=0.9")
          .build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                single.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val jsonResponseString = response.body?.string()
                Log.e("API", "save image response --> $jsonResponseString code ${response.code}")
                val exception = handleResponse(response, jsonResponseString)
                if (exception != null) {
                    when (exception) {
                        is ErrorHandler.InvalidTokenException -> {
                            if (!isRetry) {
                                // The retry's result or error is forwarded to this Single, and
                                // both inner subscriptions are kept in compositeDisposable.
                                refreshToken().subscribe({
                                    saveImage(
                                        imageId,
                                        tags,
                                        mindNote,
                                        true,
                                        shareExt
                                    ).subscribe({ single.onSuccess(it) }, { single.onError(it) })
                                        .addTo(compositeDisposable)
                                }, {
                                    single.onError(exception)
                                }).addTo(compositeDisposable)
                            } else {
                                single.onError(exception)
                            }
                        }
                        else -> {
                            single.onError(exception)
                        }
                    }
                } else {
                    jsonResponseString?.let {
                        try {
                            val postMessage =
                                Json { ignoreUnknownKeys = true }.decodeFromString<PostMessage>(
                                    it
                                )
                            single.onSuccess(postMessage)
                        } catch (e: Exception) {
                            single.onError(e)
                        }
                    }
                }
            }
        })
    }.subscribeOn(Schedulers.io()).observeOn(
        AndroidSchedulers.mainThread())

}
