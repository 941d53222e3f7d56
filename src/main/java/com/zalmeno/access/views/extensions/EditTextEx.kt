/*
 * An edit field that loads its typeface from assets the same way ButtonEx does. It also offers a
 * stream of focus changes, and subscribing to that stream clears the hint while the field is
 * focused.
 */
package com.zalmeno.access.views.extensions

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.jakewharton.rxbinding3.view.focusChanges
import com.zalmeno.access.R
import com.zalmeno.access.constants.AppFonts
import io.reactivex.Observable

class EditTextEx @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null,
    defaultStyle: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attributeSet, defaultStyle) {
    companion object {
        var fontFace: Typeface? = null
    }

    /**
     * Holds the hint as it was at construction, so it can be restored when focus leaves.
     */
    var textHint: String = ""
    /**
     * This is a cold stream: the hint toggling happens only while something is subscribed, and it
     * runs once for each subscriber. focusChanges emits the current focus state as soon as a
     * subscription starts.
     */
    var focusChangeObservable: Observable<Boolean>
    init {
            if (attributeSet != null) {
                val textViewTypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.EditTextEx)
                if (textViewTypedArray.hasValue(R.styleable.EditTextEx_font)) {
                    fontFace = Typeface.createFromAsset(context.resources.assets, AppFonts.fontPath(textViewTypedArray.getInt(R.styleable.EditTextEx_font, AppFonts.REGULAR)))
                } else {
                    fontFace = Typeface.createFromAsset(context.resources.assets, AppFonts.regular)
                }
                textViewTypedArray.recycle()
            }

        // Without attributes, the field uses the face last stored by any EditTextEx, which may be
        // null.
        setTypeface(fontFace)
        textHint = hint?.toString() ?:  ""
        // Hide the hint while the field has focus
        focusChangeObservable = focusChanges().flatMap {  focused ->
            hint = if (focused) "" else textHint
            // The focus value passes through unchanged, so subscribers see true when focus is
            // gained and false when it is lost.
            Observable.just(focused)
        }
    }
}
