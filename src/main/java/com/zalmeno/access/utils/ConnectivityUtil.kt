/*
 * Reports network connectivity both as a one-shot check and as a stream of true/false updates tied
 * to an activity. startNetworkObservable runs a permission check. With the permission granted, it
 * registers a callback for internet-capable networks; otherwise it asks the activity to request
 * the permission under requestPermissionCode. The callback pushes each change into networkState, a
 * BehaviorSubject, so late subscribers get the latest value. isStopped and isObservableStarted
 * coordinate start and stop.
 */
package com.zalmeno.access.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.reactivex.subjects.BehaviorSubject

class ConnectivityUtil(val activity: Activity) {
  companion object {
    /**
     * Request code passed to requestPermissions. Nothing in this class reacts to the result, so
     * observing begins only on a later startNetworkObservable call.
     */
    const val requestPermissionCode = 990

    fun isConnected(context: Context): Boolean {
      val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // No active network, or no capabilities for it, returns false before any version check.
      val network = connectivityManager.activeNetwork ?: return false
      val actNw = connectivityManager.getNetworkCapabilities(network) ?: return false

      // From Android Q on, the transport decides: cellular, Wi-Fi or Ethernet count as connected,
      // and any other transport falls through to false. Older versions use the NetworkInfo
      // connected-or-connecting state.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        Log.e("ConnectivityUtil", "capabilities $capabilities")

        // Connected over cellular, Wi-Fi or Ethernet
        if (capabilities != null) {
          if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return true
          } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true
          } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return true
          }
        }
      } else {
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetwork?.isConnectedOrConnecting == true
      }

      return false
    }
  }

  private val connectivityManager = activity.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
  private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
      super.onAvailable(network)
      networkState.onNext(true)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
      super.onCapabilitiesChanged(network, networkCapabilities)
      // Re-runs the one-shot check instead of assuming true, so a capability change can publish
      // false.
      networkState.onNext(isConnected(activity))
    }

    override fun onLost(network: Network) {
      super.onLost(network)
      networkState.onNext(false)
    }
  }

  private var isStopped = false
  private var isObservableStarted = false
  private val accessNetwork = "android.permission.CHANGE_NETWORK_STATE"
  val networkState: BehaviorSubject<Boolean> = BehaviorSubject.create()

  fun startNetworkObservable() {
    isStopped = false
    checkPermissions()
  }

  private fun startObservable() {
    isObservableStarted = true
    val networkRequest = NetworkRequest.Builder()
      .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      .build()
    connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
  }

  private fun checkPermissions() {
    if (ContextCompat.checkSelfPermission(activity, accessNetwork)
      == PackageManager.PERMISSION_GRANTED
    ) {
      // isStopped makes a check that runs after stopNetworkObservable do nothing: it neither
      // registers nor prompts.
      if (!isStopped) {
        Log.e("ConnectivityUtil", "Has permission.. start observing...")
        startObservable()
      }
    } else { // Network Permission is not granted
      if (!isStopped) {
        Log.e("ConnectivityUtil", "No permission.. request permission...")
        ActivityCompat.requestPermissions(
          activity, arrayOf(accessNetwork), requestPermissionCode
        )
      }
    }
  }

  fun stopNetworkObservable() {
    isStopped = true
    // Unregistering a callback that was never registered throws, so the flag limits this to a
    // started observer and resets it for the next start.
    if (isObservableStarted) {
      isObservableStarted = false
      connectivityManager.unregisterNetworkCallback(networkCallback)
    }
  }
}
