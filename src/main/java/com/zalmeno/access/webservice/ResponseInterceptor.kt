/*
 * Passes each request through unchanged and logs the response headers at error level before
 * returning the response.
 */
package com.zalmeno.access.webservice

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ResponseInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        val response: Response = chain.proceed(request)

        Log.e("ResponseInterceptor", "HEADERS ${response.headers}" )

        return response
    }
}
