// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/frag_tags.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.frag_tags

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.ButtonEx
import com.zalmeno.access.views.extensions.EditTextEx
import kotlinx.android.synthetic.Lookup

val Fragment.containerRoot get() = Lookup.find<ConstraintLayout>(view, R.id.containerRoot)
val Fragment.recycler get() = Lookup.find<RecyclerView>(view, R.id.recycler)
val Fragment.edtTags get() = Lookup.find<EditTextEx>(view, R.id.edtTags)
val Fragment.btnAddTags get() = Lookup.find<ButtonEx>(view, R.id.btnAddTags)
