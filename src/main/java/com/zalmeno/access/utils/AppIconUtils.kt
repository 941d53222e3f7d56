/*
 * Switches which of twelve splash activity components is enabled, and relaunches the app through
 * whichever one is active. The component names sit in a fixed list. The currently enabled name is
 * persisted in prefs under ENABLED_PKG. changeIcon writes that key and startActiveSplashActivity
 * reads it, and both default to the first SplashActivity when nothing is stored. changeIcon must
 * record each switch, because the next switch disables the component named by that stored value.
 */
package com.zalmeno.access.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.zalmeno.access.prefs
import com.zalmeno.access.activities.SplashActivity

class AppIconUtils {
  companion object {
    private const val splashActPkgName =  "com.zalmeno.access.activities.SplashActivity"
    private const val splashActPkgName2 = "com.zalmeno.access.activities.SplashActivityAlt2"
    private const val splashActPkgName3 = "com.zalmeno.access.activities.SplashActivityAlt3"
    private const val splashActPkgName4 = "com.zalmeno.access.activities.SplashActivityAlt4"
    private const val splashActPkgName5 = "com.zalmeno.access.activities.SplashActivityAlt5"
    private const val splashActPkgName6 = "com.zalmeno.access.activities.SplashActivityAlt6"
    private const val splashActPkgName7 = "com.zalmeno.access.activities.SplashActivityAlt7"
    private const val splashActPkgName8 = "com.zalmeno.access.activities.SplashActivityAlt8"
    private const val splashActPkgName9 = "com.zalmeno.access.activities.SplashActivityAlt9"
    private const val splashActPkgName10 = "com.zalmeno.access.activities.SplashActivityAlt10"
    private const val splashActPkgName11 = "com.zalmeno.access.activities.SplashActivityAlt11"
    private const val splashActPkgName12 = "com.zalmeno.access.activities.SplashActivityAlt12"

    /**
     * Order matters because changeIcon's index selects from this list: 0 is the default splash and
     * 11 the last alternative, and any other index throws IndexOutOfBoundsException.
     */
    private val allPkgs = listOf(
      splashActPkgName,
      splashActPkgName2,
      splashActPkgName3,
      splashActPkgName4,
      splashActPkgName5,
      splashActPkgName6,
      splashActPkgName7,
      splashActPkgName8,
      splashActPkgName9,
      splashActPkgName10,
      splashActPkgName11,
      splashActPkgName12
    )

    fun changeIcon(activity: Activity, index: Int) {
      val lastEnabledPackage = prefs.getValue("ENABLED_PKG") ?: splashActPkgName
      val enablePackage = allPkgs[index]

      activity.packageManager.let { mgr ->
        Log.e("APPICON", "ENABLE ---> $enablePackage")

        // The previous component is disabled before the new one is enabled. If index names the
        // component already enabled, it is disabled and then re-enabled, and ends up enabled.
        // DONT_KILL_APP keeps the running process alive across both changes.
        mgr.setComponentEnabledSetting(
          ComponentName("com.zalmeno.access", lastEnabledPackage),
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP
        )

        mgr.setComponentEnabledSetting(
          ComponentName("com.zalmeno.access", enablePackage),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP
        )

        // Update Enabled
        prefs.putAny("ENABLED_PKG", enablePackage)
      }
    }

    fun startActiveSplashActivity(appContext: Context) {
      try {
        val pckg = prefs.getValue("ENABLED_PKG") ?: splashActPkgName
        val activityIntent = Intent()
        // An explicit component built from the stored name targets whichever alias is enabled now.
        activityIntent.component =
          ComponentName("com.zalmeno.access", pckg)
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops the existing
        // back stack so the splash becomes the only activity.
        activityIntent.flags =
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // If this start throws, for example because the stored component cannot be resolved, the
        // catch starts the default SplashActivity class with the same flags.
        appContext.startActivity(activityIntent)
      } catch (ex: Exception) {
        // Fall back to the default splash activity
        val activityIntent = Intent(appContext, SplashActivity::class.java)
        activityIntent.flags =
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        appContext.startActivity(activityIntent)
      }
    }
  }
}
