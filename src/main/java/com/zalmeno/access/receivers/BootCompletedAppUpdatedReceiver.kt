/*
 * Reschedules the daily access-token refresh after the device boots or this app is replaced by an
 * update. Either broadcast builds a one-day periodic request for AccessTokenExpiryRefresh that
 * waits for a connected network, then enqueues it under a unique name.
 */
package com.zalmeno.access.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zalmeno.access.workers.AccessTokenExpiryRefresh
import dagger.hilt.android.AndroidEntryPoint
import java.util.concurrent.TimeUnit

@AndroidEntryPoint
class BootCompletedAppUpdatedReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    // A missing context, intent or action leaves scheduling untouched.
    if (context == null || intent == null || intent.action == null) return

    val workManager = WorkManager.getInstance(context)

    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
        val accessTokenExpiryRefreshWorkRequest =
          PeriodicWorkRequestBuilder<AccessTokenExpiryRefresh>(1, TimeUnit.DAYS)
            .setConstraints(
              Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).addTag("access_token_expiration_refresh")
            .build()

        workManager.enqueueUniquePeriodicWork(
          "access_token_expiration_refresh",
          ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
          accessTokenExpiryRefreshWorkRequest
        )
      }
    }
  }
}
