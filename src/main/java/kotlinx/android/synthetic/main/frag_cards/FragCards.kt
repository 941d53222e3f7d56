// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/frag_cards.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.frag_cards

import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.zalmeno.access.R
import com.zalmeno.access.views.TabBarView
import com.zalmeno.access.views.WebViewWrapper
import kotlinx.android.synthetic.Lookup

val Fragment.cardsRoot get() = Lookup.find<CoordinatorLayout>(view, R.id.cardsRoot)
val Fragment.mainWeb get() = Lookup.find<WebViewWrapper>(view, R.id.mainWeb)
val Fragment.containerBottom get() = Lookup.find<ConstraintLayout>(view, R.id.containerBottom)
val Fragment.tabbarView get() = Lookup.find<TabBarView>(view, R.id.tabbarView)
val Fragment.txtHiddenText get() = Lookup.find<EditText>(view, R.id.txtHiddenText)
val Fragment.splashInitial get() = Lookup.find<LinearLayout>(view, R.id.splashInitial)
val Fragment.gradientContainer get() = Lookup.find<FrameLayout>(view, R.id.gradientContainer)
val Fragment.tabbarGradientContainer get() = Lookup.find<FrameLayout>(view, R.id.tabbarGradientContainer)
val Fragment.toastContainer get() = Lookup.find<FrameLayout>(view, R.id.toastContainer)
