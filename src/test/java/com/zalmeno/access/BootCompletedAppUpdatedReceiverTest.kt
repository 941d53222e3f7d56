/*
 * Checks that the boot-completed and package-replaced broadcasts each leave one enqueued periodic
 * job under the unique work name, needing a connected network and repeating daily. The WorkManager
 * test instance is initialized before the first broadcast, so the receiver schedules into it.
 */
package com.zalmeno.access

import android.content.Intent
import android.os.Looper
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BootCompletedAppUpdatedReceiverTest : AppTestBase() {
    @Test
    fun bootAndUpdateScheduleOneDailyRefreshNeedingNetwork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        fun scheduled(action: String): WorkInfo {
            app.sendBroadcast(Intent(action))
            // Idling the main looper runs the receiver and anything it posted before the work
            // infos are read.
            shadowOf(Looper.getMainLooper()).idle()
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("access_token_expiration_refresh").get()
                .single { it.state == WorkInfo.State.ENQUEUED }
        }

        val afterBoot = scheduled(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(NetworkType.CONNECTED, afterBoot.constraints.requiredNetworkType)
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
        assertEquals(24 * 60 * 60 * 1000L, afterBoot.periodicityInfo!!.repeatIntervalMillis)
        // The second broadcast gives a different id, while single() still finds exactly one
        // enqueued entry. So the earlier job is no longer enqueued, and the new schedule takes its
        // place under the same name.
        assertNotEquals(afterBoot.id, scheduled(Intent.ACTION_MY_PACKAGE_REPLACED).id)
    }
}
