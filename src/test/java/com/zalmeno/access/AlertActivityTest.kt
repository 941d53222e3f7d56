/*
 * Starts AlertActivity with headline and subheadline extras. Checks that they show in txtDesc and
 * txtSubDesc, and that clicking btnOkay finishes the activity.
 */
package com.zalmeno.access

import android.content.Intent
import android.widget.TextView
import com.zalmeno.access.activities.AlertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AlertActivityTest : AppTestBase() {
    @Test
    fun showsBothExtrasAndOkayFinishes() {
        val intent = Intent(app, AlertActivity::class.java).putExtra("headline", "Limit").putExtra("subheadline", "Remove some")
        // setup() runs create, start and resume, so the views are filled before the asserts.
        val alert = Robolectric.buildActivity(AlertActivity::class.java, intent).setup().get()
        assertEquals("Limit", alert.findViewById<TextView>(R.id.txtDesc).text.toString())
        assertEquals("Remove some", alert.findViewById<TextView>(R.id.txtSubDesc).text.toString())

        alert.findViewById<TextView>(R.id.btnOkay).performClick()
        assertTrue(alert.isFinishing)
    }
}
