// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/view_error_toast.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.view_error_toast.view

import android.view.View
import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.TextViewEx
import kotlinx.android.synthetic.Lookup

val View.toastTxtTitle get() = Lookup.find<TextViewEx>(this, R.id.toastTxtTitle)
val View.toastTxtMessage get() = Lookup.find<TextViewEx>(this, R.id.toastTxtMessage)
