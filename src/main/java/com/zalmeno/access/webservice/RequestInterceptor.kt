/*
 * Rewrites every outgoing Retrofit request to the API host chosen at call time. It adds JSON and
 * user-agent headers, plus a bearer header when a session token is cached. Sign-in and
 * token-refresh calls also carry the screen size.
 */
package com.zalmeno.access.webservice

import android.content.res.Resources
import android.os.Build
import android.util.Log
import com.zalmeno.access.appmodels.UserCache
import java.net.URL
import okhttp3.Interceptor
import okhttp3.Response

class RequestInterceptor : Interceptor{
    override fun intercept(chain: Interceptor.Chain): Response {
        val version = Build.VERSION.RELEASE

        val builder = chain.request().newBuilder()
        builder.addHeader("Accept", "application/json")

        var oldUrl = chain.request().url.toString()
        var apiUrl = NetworkConstants.apiPath

        var url = URL(oldUrl)
        var newHost = URL(apiUrl).host
        var oldHost = url.host

        // point the request at the current API host
        var newUrl = oldUrl.replace(oldHost, newHost)

        Log.e("interceptor", "INTERCEPTOR url $oldUrl")
        builder.url(newUrl)

        if(UserCache.hasToken()){
            builder.addHeader("Content-Type", "application/json")
            builder.addHeader("Accept", "application/json")

            var userAgent = UserCache.userAgent

            // A cached user agent takes precedence; otherwise the header is built from a fixed app
            // string and the Android release, for example notely/1.0.15 Android/13.
            if(userAgent != null){
                builder.addHeader("User-Agent", userAgent)
                Log.e("interceptor", "user agent -- $userAgent")
            }else{
                builder.addHeader("User-Agent", "notely/1.0.15 Android/$version")
            }

            builder.addHeader("Authorization", "Bearer ${UserCache.token?.token ?: ""}")
        }else{
            builder.addHeader("Accept", "application/json")

            var userAgent = UserCache.userAgent

            if(userAgent != null){
                builder.addHeader("User-Agent", userAgent)
                Log.e("interceptor", "no token user agent -- $userAgent")
            }else{
                builder.addHeader("User-Agent", "notely/1.0.15 Android/$version")
            }
        }

        // Matched on the original URL text, so any URL containing signin or oauth/token gets
        // Device-Size as pixel width x height, for example 1080x2340.
        if(oldUrl.contains("oauth/token") || oldUrl.contains("signin")){
            val displayMetrics = Resources.getSystem().displayMetrics
            val width = displayMetrics.widthPixels
            val height = Resources.getSystem().displayMetrics.heightPixels

            builder.addHeader("Device-Size", "${width}x$height")
        }

        return chain.proceed(builder.build())
    }
}
