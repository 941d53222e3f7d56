// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/frag_share.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.frag_share

import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.zalmeno.access.R
import com.zalmeno.access.views.MindNotesView
import com.zalmeno.access.views.TagInputView
import com.zalmeno.access.views.VideoPlayerView
import com.zalmeno.access.views.extensions.ButtonEx
import com.zalmeno.access.views.extensions.TextViewEx
import kotlinx.android.synthetic.Lookup

/**
 * These read Fragment.view, which is null before onCreateView returns and after onDestroyView. In
 * those windows every accessor here yields null instead of throwing.
 */
val Fragment.shareRoot get() = Lookup.find<ConstraintLayout>(view, R.id.shareRoot)
val Fragment.shareIdCard get() = Lookup.find<CardView>(view, R.id.shareIdCard)
val Fragment.videoContainer get() = Lookup.find<FrameLayout>(view, R.id.videoContainer)
val Fragment.introVideoPlayer get() = Lookup.find<VideoPlayerView>(view, R.id.introVideoPlayer)
val Fragment.loopVideoPlayer get() = Lookup.find<VideoPlayerView>(view, R.id.loopVideoPlayer)
val Fragment.touchContainer get() = Lookup.find<FrameLayout>(view, R.id.touchContainer)
val Fragment.txtDescShare get() = Lookup.find<TextViewEx>(view, R.id.txtDescShare)
val Fragment.btnTags get() = Lookup.find<ButtonEx>(view, R.id.btnTags)
val Fragment.txtFooter get() = Lookup.find<TextViewEx>(view, R.id.txtFooter)
/**
 * Typed only as View, while the accessor of the same name for frag_tags is ButtonEx. Callers of
 * this one get only View methods unless they cast.
 */
val Fragment.btnAddTags get() = Lookup.find<View>(view, R.id.btnAddTags)
/**
 * A platform type: Kotlin accepts dereferencing it directly. A null from a missing id or a
 * destroyed fragment view then surfaces as NullPointerException at the caller's line.
 */
val Fragment.shareTagInput get() = Lookup.find<TagInputView>(view, R.id.shareTagInput)
val Fragment.shareMindNotes get() = Lookup.find<MindNotesView>(view, R.id.shareMindNotes)
