// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/frag_media.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.frag_media

import android.widget.ImageView
import android.widget.ProgressBar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.otaliastudios.cameraview.CameraView
import com.zalmeno.access.R
import com.zalmeno.access.views.extensions.ButtonEx
import kotlinx.android.synthetic.Lookup

val Fragment.cameraMgr get() = Lookup.find<CameraView>(view, R.id.cameraMgr)
val Fragment.imgSelected get() = Lookup.find<ImageView>(view, R.id.imgSelected)
val Fragment.progressLoader get() = Lookup.find<ProgressBar>(view, R.id.progressLoader)
val Fragment.btnLibrary get() = Lookup.find<ButtonEx>(view, R.id.btnLibrary)
val Fragment.cardCamera get() = Lookup.find<CardView>(view, R.id.cardCamera)
val Fragment.btnRetake get() = Lookup.find<ButtonEx>(view, R.id.btnRetake)
val Fragment.btnUse get() = Lookup.find<ButtonEx>(view, R.id.btnUse)
