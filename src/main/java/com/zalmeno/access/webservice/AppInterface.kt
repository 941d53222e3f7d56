/*
 * Declares the app's REST endpoints as Retrofit methods, each returning an RxJava Single that
 * emits the decoded body once or fails with the HTTP error. build creates the implementation from
 * APIWebservice's shared Retrofit setup, so every call goes through its interceptors and JSON
 * converter.
 */
package com.zalmeno.access.webservice

import android.content.Context
import com.zalmeno.access.appmodels.Quota
import com.zalmeno.access.webservice.models.AuthToken
import com.zalmeno.access.webservice.models.KeywordTag
import com.zalmeno.access.webservice.models.LinkViews
import com.zalmeno.access.webservice.models.PostMessage
import com.zalmeno.access.webservice.models.SharingLimit
import com.zalmeno.access.webservice.models.UserAccount
import com.zalmeno.access.webservice.request.UploadImageRequest
import com.zalmeno.access.webservice.request.UploadRequest
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AppInterface : APIWebservice {
    companion object {
        fun build(context: Context): AppInterface {
            val tag = AppInterface::class.java.simpleName
            return APIWebservice.create(context, tag).create(AppInterface::class.java)
        }
    }
    // auth
    @POST("/uploads/authorize")
    fun uploadAuthorize() : Single<UploadAuth>

    /**
     * The path segment picks the sign-in provider. With encoded = true, Retrofit sends the field
     * values as given, without percent-encoding them again.
     */
    @POST("{type}/signin")
    @FormUrlEncoded
    fun token(@Path("type") account_type: String, @FieldMap(encoded = true) params: Map<String, String>): Single<AuthToken>

    @FormUrlEncoded
    @POST("/oauth/token")
    fun refreshToken(@FieldMap(encoded = true) params: Map<String, String>): Single<AuthToken>

    @GET("/account.json")
    fun getAccount() : Single<UserAccount>
    // post
    @POST("/objects")
    fun upload(@Body model: UploadRequest): Single<PostMessage>

    /**
     * Uses the same endpoint as upload and differs only in the request body type; the method
     * called decides which body is serialized.
     */
    @POST("/objects")
    fun uploadImage(@Body model: UploadImageRequest): Single<PostMessage>

    // account
    @GET("/account/quota.json")
    fun accountQuota(): Single<Quota>


    // keyword
    @GET("/tags/manual")
    fun getRecentTags(): Single<List<KeywordTag>>

    /**
     * The keyword goes in the q query parameter, which Retrofit percent-encodes.
     */
    @GET("/tags/suggest")
    fun searchKeyword(@Query(value = "q") q : String): Single<List<KeywordTag>>


    // native views
    @GET("/native/views.json")
    fun nativeViews(): Single<LinkViews>

    @GET("/native/views/sharing-limit-hit.json")
    fun sharingLimit(): Single<SharingLimit>
}
