/*
 * Lets the user pick an alternative app icon from a grid. The icons list feeds GridAdapter, which
 * binds each IconItem's image and name into a view_alt_icon cell. A tap on a cell passes its
 * position to AppIconUtils.changeIcon.
 */
package com.zalmeno.access.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity

import com.zalmeno.access.R
import com.zalmeno.access.utils.AppIconUtils
import com.zalmeno.access.utils.updateStatusBar
import com.zalmeno.access.views.extensions.TextViewEx

class IconsActivity : AppCompatActivity() {
    data class IconItem(val name: String, @DrawableRes val icon: Int)

    /**
     * The layout resource 0 handed to ArrayAdapter is not used, because getView inflates
     * view_alt_icon itself.
     */
    private class GridAdapter(context: Context, val items: List<IconItem>) : ArrayAdapter<IconItem>(context, 0, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses the recycled cell when the grid offers one, so only new cells are inflated.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.view_alt_icon, parent, false)

            val imageView = view?.findViewById<ImageView>(R.id.imgAltIcon)
            val textView = view?.findViewById<TextViewEx>(R.id.txtAltIcon)

            val item = items[position]
            imageView?.setImageResource(item.icon)
            textView?.setText(item.name)

            return view ?: View(context)
        }
    }

    /**
     * Order matters: a cell's grid position is its index in this list, so tapping "Zen" gives
     * position 9.
     */
    private val icons: List<IconItem> = listOf(
        IconItem("The OG", R.mipmap.alt_icons1),
        IconItem("The OG Light", R.mipmap.alt_icons2),
        IconItem("The OG Dark", R.mipmap.alt_icons3),
        IconItem("Skeuobaby", R.mipmap.alt_icons4),
        IconItem("Crystalized", R.mipmap.alt_icons5),
        IconItem("Dreamer", R.mipmap.alt_icons6),
        IconItem("Type Lover", R.mipmap.alt_icons7),
        IconItem("Wise Mind", R.mipmap.alt_icons8),
        IconItem("Optimist", R.mipmap.alt_icons9),
        IconItem("Zen", R.mipmap.alt_icons10),
        IconItem("Eclipse", R.mipmap.alt_icons11),
        IconItem("The Minimalist", R.mipmap.alt_icons12)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_icons)

        val adapter = GridAdapter(this, icons)
        findViewById<GridView>(R.id.gridAltIcons).adapter = adapter

        // The clicked position is passed on unchanged, which ties each tap to the IconItem at that
        // index of icons.
        findViewById<GridView>(R.id.gridAltIcons).setOnItemClickListener { _, _, position, _ ->
            AppIconUtils.changeIcon(this, position)
        }

        findViewById<TextViewEx>(R.id.txtHeader).setCharSpacing(-2.66)
        updateStatusBar()
    }
}
