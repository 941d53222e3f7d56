/*
 * Shows a bar of three tabs and tracks which one is selected. A tap recolours every icon and label
 * as unselected, marks the tapped tab as selected and reports its index through onIndexSelected.
 * The first tab starts selected without any callback. update sets the bar's background from the
 * cached app theme.
 */
package com.zalmeno.access.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.zalmeno.access.R
import com.zalmeno.access.appmodels.AppTheme
import com.zalmeno.access.appmodels.UserCache
import com.zalmeno.access.views.extensions.TextViewEx

class TabBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {


    var onIndexSelected: ((Int)->Unit)? = null
    /**
     * Starts at 0 to match the first tab, which setup colours as selected; only tab taps change
     * it.
     */
    private var selectedIndex: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.view_tabbar, this, true)
        setUpViews()
    }

    private fun setUpViews() {

        // The three lists share positions, so index i in each list refers to the same tab.
        val tabs = listOf(
            findViewById<LinearLayout>(R.id.tab1),
            findViewById(R.id.tab2),
            findViewById(R.id.tab3),
        )

        val tabImages = listOf(
            findViewById<ImageView>(R.id.imgTab1),
            findViewById(R.id.imgTab2),
            findViewById(R.id.imgTab3),
        )

        val tabTexts = listOf(
            findViewById<TextViewEx>(R.id.txtTab1),
            findViewById(R.id.txtTab2),
            findViewById(R.id.txtTab3),
        )

        tabImages.getOrNull(0)?.setColorFilter(
            ContextCompat.getColor(context, R.color.tabbar_selected), android.graphics.PorterDuff.Mode.SRC_IN)

        tabTexts.getOrNull(0)?.setTextColor(
            ContextCompat.getColor(context, R.color.tabbar_selected))


        for ((index, tab) in tabs.withIndex()) {
            // The tag carries the position into the click handler, so the handler knows which tab
            // was tapped: tab3 gets tag 2, so a tap on it colours tabImages[2] and tabTexts[2].
            tab.tag = index
            tab.setOnClickListener { view ->
                selectedIndex = view.tag as Int
                Log.e("TAB", "selcted index $selectedIndex")
                // Resetting all tabs first clears the previous selection without remembering which
                // tab held it. Tapping the tab that is already selected still runs all of this and
                // fires the callback.
                tabImages.forEach { it.setColorFilter(
                    ContextCompat.getColor(context, R.color.tabbar_unselected), android.graphics.PorterDuff.Mode.SRC_IN) }
                tabImages.getOrNull(selectedIndex)?.setColorFilter(
                    ContextCompat.getColor(context, R.color.tabbar_selected), android.graphics.PorterDuff.Mode.SRC_IN)
                tabTexts.forEach { it.setTextColor(
                    ContextCompat.getColor(context, R.color.tabbar_unselected)) }
                tabTexts.getOrNull(selectedIndex)?.setTextColor(
                    ContextCompat.getColor(context, R.color.tabbar_selected))
                onIndexSelected?.invoke(selectedIndex)
            }
        }

        update()

    }

    /**
     * Can be called again after the theme changes; any theme other than Light gets the base10
     * colour.
     */
    fun update() {
        if (UserCache.appTheme == AppTheme.Light) {
            findViewById<LinearLayout>(R.id.tabBarRoot).setBackgroundColor(ContextCompat.getColor(context, R.color.background))
        } else {
            findViewById<LinearLayout>(R.id.tabBarRoot).setBackgroundColor(ContextCompat.getColor(context, R.color.base10))
        }
    }

}
