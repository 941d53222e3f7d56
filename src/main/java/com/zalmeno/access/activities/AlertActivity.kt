/*
 * Shows a one-screen alert: the "headline" and "subheadline" string extras of the launching intent
 * fill two text views inside the containerAlert layout, and the OK button closes the activity with
 * finish.
 */
package com.zalmeno.access.activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.ButtonEx
import com.zalmeno.access.views.extensions.TextViewEx

class AlertActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_alert)
        // Both extras are read as nullable strings, so an intent without them yields null here.
        val headline = intent?.getStringExtra("headline")
        val subheadline = intent?.getStringExtra("subheadline")

        findViewById<View>(R.id.containerAlert).findViewById<TextViewEx>(R.id.txtDesc).setText(headline)
        findViewById<View>(R.id.containerAlert).findViewById<TextViewEx>(R.id.txtSubDesc).setText(subheadline)
        findViewById<View>(R.id.containerAlert).findViewById<ButtonEx>(R.id.btnOkay).setOnClickListener {
            finish()
        }
    }

}
