/*
 * Models a network call's lifecycle for observers: idle, started, finished, or failed with an
 * Exception or any Throwable.
 */
package com.zalmeno.access.webservice

sealed class ApiNetworkState {
    object Idle : ApiNetworkState()
    object Started : ApiNetworkState()
    object Finished : ApiNetworkState()
    data class Error(val exception: Exception) : ApiNetworkState()
    data class ErrorThrowable(val throwable: Throwable) : ApiNetworkState()
}
