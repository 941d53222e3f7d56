package com.zalmeno.access.webservice

import com.zalmeno.access.appmodels.UserCache

class NetworkConstants {
    companion object{
        private const val API_PATH = "https://access.notely.example"
        private const val DEV_API_PATH = "https://dev.notely.example"

        /**
         * The value is re-read on every access, so changing UserCache.isDev moves later requests
         * to the other host without rebuilding the client. The JVM system property api.url, when
         * set, replaces both hosts.
         */
        val apiPath: String
            get() = System.getProperty("api.url") ?: if (UserCache.isDev) DEV_API_PATH else API_PATH
    }
}
