/*
 * A text view that loads its typeface from assets like ButtonEx and can widen the gaps between
 * characters. setCharSpacing stores the spacing and rebuilds the text, putting a no-break space
 * between each pair of characters and applying a horizontal scale span to each inserted space to
 * shrink or stretch it. The view remembers its last spaced output, so applying spacing again
 * starts from the original text.
 */
package com.zalmeno.access.views.extensions

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ScaleXSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.zalmeno.access.R
import com.zalmeno.access.constants.AppFonts

class TextViewEx @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null,
    defaultStyle: Int = 0
) : AppCompatTextView(context, attributeSet, defaultStyle) {
    /**
     * Inserted spaces are scaled by (charSpacing + 1) / 10, so 0 gives a tenth of a space's width
     * and 9 gives the full width.
     */
    private var charSpacing: Double = 0.0
    // The last spaced text and the text it was made from, so spacing again starts from the latter.
    private var spacedText: String? = null
    private var unspacedText: CharSequence = ""
    companion object {
        var fontFace: Typeface? = null
    }
    init {
        if (attributeSet != null) {
            val textViewTypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.TextViewEx)
            if (textViewTypedArray.hasValue(R.styleable.TextViewEx_font)) {
                fontFace = Typeface.createFromAsset(
                    context.resources.assets,
                    AppFonts.fontPath(textViewTypedArray.getInt(R.styleable.TextViewEx_font, AppFonts.REGULAR))
                )
            } else {
                fontFace = Typeface.createFromAsset(context.resources.assets, AppFonts.regular)
            }
            textViewTypedArray.recycle()
        }
        typeface = fontFace
    }

    fun setCharSpacing(newSpacing: Double) {
        this.charSpacing = newSpacing
        applySpacing()
    }

    private fun applySpacing() {
        // VALIDATE STRING
        if (this.text == null) { return }
        // If the shown text is still the last spaced output, the original is respaced. Any other
        // text counts as a new original, so spaces are never doubled.
        val text = if (this.text.toString() == spacedText) unspacedText else text

        // APPLY SPACING TO STRING
        val stringBuilder = StringBuilder()
        for (i in 0 until text.length) {
            stringBuilder.append(text[i])
            // No-break spaces keep lines from breaking between characters; for example, "abc"
            // becomes five characters: a, space, b, space, c.
            if (i+1 < text.length) { stringBuilder.append("\u00A0") }
        }

        // PUT INTO SPANNED STRING
        val finalText = SpannableString(stringBuilder.toString())
        unspacedText = text
        spacedText = stringBuilder.toString()

        // SET SCALE SPAN TO EACH INSERTED SPACE
        if (stringBuilder.toString().length > 1) {
            // Inserted spaces sit at the odd indexes, so for "abc" the spans cover indexes 1 and
            // 3. Empty or one-character text gets no span.
            for (i in 1 until stringBuilder.toString().length step 2) {
                finalText.setSpan(ScaleXSpan(((charSpacing + 1) / 10).toFloat()), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // Setting the text as SPANNABLE keeps the scale spans in place.
        super.setText(finalText, TextView.BufferType.SPANNABLE)
    }

    /**
     * Also replaces the shared face that later TextViewEx instances without attributes will use.
     */
    fun setFontAsset(font: Int) {
        fontFace = Typeface.createFromAsset(context.resources.assets, AppFonts.fontPath(font))
        typeface = fontFace
    }
}
