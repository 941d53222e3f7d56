// Stands in for the view accessors the Kotlin Android Extensions plugin generated from
// res/layout/view_video_player.xml: each looks its view up by id on every access (null when there is none).
package kotlinx.android.synthetic.main.view_video_player.view

import android.view.View
import com.google.android.exoplayer2.ui.PlayerView
import com.zalmeno.access.R
import kotlinx.android.synthetic.Lookup

val View.videoPlayer get() = Lookup.find<PlayerView>(this, R.id.videoPlayer)
