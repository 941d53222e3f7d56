/*
 * Checks the app's pure parsing and arithmetic rules on the plain JVM.
 */
package com.zalmeno.access

import com.zalmeno.access.appmodels.AppJSType
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.AppToken
import com.zalmeno.access.utils.ImageCompressor
import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain rules that need no Android. */
class AppRulesTest {
    @Test
    fun postTypesAndColorSchemesMatchExactNames() {
        assertEquals(AppJSType.ChooseAppIcon, AppJSType.getAppJSType("customAppIcon:choose"))
        assertEquals(AppJSType.Undetermined, AppJSType.getAppJSType("SignOut"))
        assertEquals(AppTheme.Light, AppTheme.themeFromColorScheme("light"))
        // Names must match exactly, case included: "Light" falls through to Dark, and "SignOut"
        // falls through to Undetermined.
        assertEquals(AppTheme.Dark, AppTheme.themeFromColorScheme("Light"))
    }

    @Test
    fun sampleSizeIsLargestPowerOfTwoKeepingTheWidth() {
        // With a target of 500: 1200/2 = 600 still covers it but 1200/4 = 300 does not, so 2.
        // 2000/4 = 500 still covers it, so 4.
        assertEquals(1, ImageCompressor.calculateSampleSize(400, 500))
        assertEquals(2, ImageCompressor.calculateSampleSize(1200, 500))
        assertEquals(4, ImageCompressor.calculateSampleSize(2000, 500))
    }

    @Test
    fun tokenExpiryIsUtcWithSevenFractionalDigits() {
        // 1893456000000 ms is 2030-01-01 UTC. The fraction .1234567 adds 123 ms, and the digits
        // past milliseconds are dropped.
        assertEquals(1893456000123L, AppToken("t", "2030-01-01T00:00:00.1234567Z").expiryDate.time)
    }
}
