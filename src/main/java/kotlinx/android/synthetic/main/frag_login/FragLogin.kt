// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/frag_login.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.frag_login

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.TextViewEx
import kotlinx.android.synthetic.Lookup

val Fragment.scrollContainer get() = Lookup.find<ScrollView>(view, R.id.scrollContainer)
val Fragment.txtHeadline get() = Lookup.find<TextViewEx>(view, R.id.txtHeadline)
val Fragment.containerGoogle get() = Lookup.find<LinearLayout>(view, R.id.containerGoogle)
val Fragment.txtGoogle get() = Lookup.find<TextViewEx>(view, R.id.txtGoogle)
val Fragment.btnAction get() = Lookup.find<TextViewEx>(view, R.id.btnAction)
val Fragment.imgLoader get() = Lookup.find<ImageView>(view, R.id.imgLoader)
val Fragment.txtError get() = Lookup.find<TextViewEx>(view, R.id.txtError)
