/*
 * A button that takes its typeface from a font attribute in XML and loads it from assets, falling
 * back to the regular face when the attribute is absent. The loaded typeface is stored in a
 * companion field that all ButtonEx instances share.
 */
package com.zalmeno.access.views.extensions

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.zalmeno.access.R
import com.zalmeno.access.constants.AppFonts

class ButtonEx @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null,
    defaultStyle: Int = 0
) : AppCompatButton(context, attributeSet, defaultStyle) {
    companion object {
        /**
         * Shared by every ButtonEx, and overwritten each time one is inflated with attributes.
         */
        var fontFace: Typeface? = null
    }
    init {
        if (attributeSet != null) {
            val textViewTypedArray = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.ButtonEx
            )
            if (textViewTypedArray.hasValue(R.styleable.ButtonEx_font)) {
                fontFace = Typeface.createFromAsset(
                    context.resources.assets,
                    AppFonts.fontPath(textViewTypedArray.getInt(R.styleable.ButtonEx_font, AppFonts.REGULAR))
                )
            } else {
                fontFace = Typeface.createFromAsset(context.resources.assets, AppFonts.regular)
            }
            textViewTypedArray.recycle()
        }
        // A button built without attributes takes whatever face the last instance loaded, or null
        // if none has loaded one yet.
        typeface = fontFace
    }
}
