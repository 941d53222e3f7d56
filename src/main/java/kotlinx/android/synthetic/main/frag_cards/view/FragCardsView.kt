// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/frag_cards.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.frag_cards.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.ButtonEx
import com.zalmeno.access.views.extensions.EditTextEx
import com.zalmeno.access.views.extensions.TextViewEx
import kotlinx.android.synthetic.Lookup

/**
 * These take a View as receiver. findViewById searches that view and all of its descendants, so
 * the receiver can be any ancestor of the target, not only the root of frag_cards.
 */
val View.edtInput get() = Lookup.find<EditTextEx>(this, R.id.edtInput)
val View.txtPlaceholder get() = Lookup.find<TextViewEx>(this, R.id.txtPlaceholder)
/**
 * The result is a platform type. Kotlin lets callers write view.btnSave.setOnClickListener without
 * a check, and a view that does not contain btnSave then throws NullPointerException at that call.
 */
val View.btnSave get() = Lookup.find<ButtonEx>(this, R.id.btnSave)
val View.btnCloseNotes get() = Lookup.find<ImageView>(this, R.id.btnCloseNotes)
val View.containerHeader get() = Lookup.find<LinearLayout>(this, R.id.containerHeader)
val View.notesShadowContainer get() = Lookup.find<FrameLayout>(this, R.id.notesShadowContainer)
val View.cardNotesContainer get() = Lookup.find<CardView>(this, R.id.cardNotesContainer)
val View.notesCardBg get() = Lookup.find<FrameLayout>(this, R.id.notesCardBg)
val View.notesContainer get() = Lookup.find<LinearLayout>(this, R.id.notesContainer)
val View.txtHeadline get() = Lookup.find<TextViewEx>(this, R.id.txtHeadline)
val View.splashTxtMessage get() = Lookup.find<TextViewEx>(this, R.id.splashTxtMessage)
/**
 * Ids are resolved from the receiver downward. Called on a child view that does not contain the
 * target, these return null even though frag_cards has that id.
 */
val View.splashImgMid get() = Lookup.find<ImageView>(this, R.id.splashImgMid)
