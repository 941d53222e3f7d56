/*
 * Builds the shared Retrofit instance that service interfaces are created from. It uses an OkHttp
 * client with header logging, request rewriting through RequestInterceptor and fixed timeouts. An
 * RxJava2 call adapter makes endpoints return Single, and a kotlinx JSON converter decodes bodies.
 */
package com.zalmeno.access.webservice

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

interface APIWebservice {
    companion object {
        fun create(context: Context, tag: String): Retrofit {
            val logger = HttpLoggingInterceptor()
            // request and response bodies carry credentials and tokens, so only headers are logged
            logger.level = HttpLoggingInterceptor.Level.HEADERS
            // Interceptors run in the order they are added, so the logger sees each request before
            // RequestInterceptor rewrites its host and adds Authorization. callTimeout caps the
            // whole call at two minutes, across connect, write and read.
            val okHttpClient: OkHttpClient = OkHttpClient.Builder().addInterceptor(logger).addInterceptor(RequestInterceptor()).callTimeout(2, TimeUnit.MINUTES).connectTimeout(20, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

            val contentType: MediaType = "application/json".toMediaType()

            return Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(NetworkConstants.apiPath)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(Json {
                    isLenient = true
                    ignoreUnknownKeys = true
                    encodeDefaults = true
                }.asConverterFactory(contentType))
                .build()
        }
    }
}
