/*
 * Checks that picking an alternate icon in IconsActivity disables the default SplashActivity
 * component and enables the chosen alias. It also checks that the alias's class name is stored
 * under ENABLED_PKG and that AppIconUtils then starts that alias.
 */
package com.zalmeno.access

import android.content.ComponentName
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.widget.GridView
import com.zalmeno.access.activities.IconsActivity
import com.zalmeno.access.utils.AppIconUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class IconsActivityTest : AppTestBase() {
    @Test
    fun tappedIconBecomesTheEnabledSplashThatStarts() {
        val grid = Robolectric.buildActivity(IconsActivity::class.java).setup().get().findViewById<GridView>(R.id.gridAltIcons)
        assertEquals(12, grid.adapter.count)

        // Tapping position 3 of the 12 icons enables the Alt4 alias.
        grid.performItemClick(null, 3, 3)
        val alt4 = "com.zalmeno.access.activities.SplashActivityAlt4"
        val state = { name: String -> app.packageManager.getComponentEnabledSetting(ComponentName(app, name)) }
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("com.zalmeno.access.activities.SplashActivity"))
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state(alt4))
        assertEquals(alt4, prefs.getString("ENABLED_PKG", null))

        AppIconUtils.startActiveSplashActivity(app)
        assertEquals(alt4, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
