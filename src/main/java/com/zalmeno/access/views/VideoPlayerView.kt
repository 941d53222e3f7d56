/*
 * Plays a video from a raw app resource inside a cropped frame with rounded corners, using
 * ExoPlayerHelper. The view starts invisible, and loadVideo must run first, because it creates the
 * helper that play() and every lifecycle forwarder use. Playback events come back through the
 * ExoPlayerListener overrides. The playing event reveals the view. The ended event fires
 * onVideoEnd, but only when repeat is off. Both are posted to the main looper, so view changes and
 * the callback run on the UI thread.
 */
package com.zalmeno.access.views

import android.content.Context
import android.graphics.Outline
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.zalmeno.access.R
import com.zalmeno.access.utils.UnitHelpers
import kotlinx.android.synthetic.main.view_video_player.view.videoPlayer
import net.alexandroid.utils.exoplayerhelper.ExoPlayerHelper
import net.alexandroid.utils.exoplayerhelper.ExoPlayerListener

class VideoPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), ExoPlayerListener {
    /**
     * Set only in loadVideo, so calling play() or any lifecycle method before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var exoHelper: ExoPlayerHelper
    /**
     * Kept so the end handler knows whether the player loops, in which case the end callback stays
     * silent.
     */
    private var autoRepeats: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_player, this, true)
        // The view stays hidden until onPlayerPlaying, so no empty frame shows while the video
        // loads.
        visibility = View.INVISIBLE
    }

    /**
     * Invoked on the main thread when a non-repeating video finishes; if it is null, nothing is
     * notified.
     */
    var onVideoEnd: (() -> Unit)? = null

    fun loadVideo(rawId: Int, autoRepeat: Boolean) {
        autoRepeats = autoRepeat
        val url = RawResourceDataSource.buildRawResourceUri(rawId).toString()
        Log.e("VIDEO", "URL $url")
        // Autoplay is off, so nothing plays until play() is called.
        exoHelper = ExoPlayerHelper.Builder(context, videoPlayer)
                .addMuteButton(true, true)
            .setAutoPlayOn(false)
            .setRepeatModeOn(autoRepeat)
            .setExoPlayerEventsListener(this)
            .setVideoUrls(url)
            .setUiControllersVisibility(false)
            .createAndPrepare()

        (videoPlayer.player as? ExoPlayer)?.videoComponent?.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        // Together, scale-to-fit-with-cropping and zoom resize fill the frame and cut off the
        // video's edges instead of letterboxing it.
        videoPlayer.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM

        // Clip the player to rounded corners
        videoPlayer.outlineProvider = object: ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The 5 dp radius is converted to pixels each time the outline is queried, and the
                // rectangle uses the view's current width and height, so the outline follows size
                // changes.
                val radius = UnitHelpers.dpToPx(context, 5F)
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        // Without this, the outline would shape only shadows; clipping is what actually rounds the
        // drawn corners.
        videoPlayer.clipToOutline = true

    }

    /**
     * These forwarders are meant to be called from the host's matching lifecycle callbacks, so the
     * helper can pause, resume and release the player in step with the screen.
     */
    fun onStart() {
        exoHelper.onActivityStart()
    }
    fun onSaveInstanceState(bundle: Bundle) {

    }

    fun onResume() {
        exoHelper.onActivityResume()
    }

    fun onPause() {
        exoHelper.onActivityPause()
    }

    fun onStop() {
        exoHelper.onActivityStop()
    }


    fun onDestroy() {
        exoHelper.onActivityDestroy()
    }

    fun play() {
        exoHelper.playerPlay()
    }

    override fun onPlayerStateEnded(currentWindowIndex: Int) {
        if (!autoRepeats) {
            // Posting to the main looper runs the callback on the UI thread, whichever thread
            // reports the end.
            Handler(Looper.getMainLooper()).post {
                onVideoEnd?.invoke()
            }
        }
    }

    override fun onLoadingStatusChanged(isLoading: Boolean, bufferedPosition: Long, bufferedPercentage: Int) {

    }

    override fun onMuteStateChanged(isMuted: Boolean) {

    }

    override fun onFullScreenBtnTap() {

    }

    override fun onVideoResumeDataLoaded(window: Int, position: Long, isResumeWhenReady: Boolean) {

    }

    override fun onTracksChanged(currentWindowIndex: Int, nextWindowIndex: Int, isPlayBackStateReady: Boolean) {

    }

    override fun onPlayerStateIdle(currentWindowIndex: Int) {

    }

    override fun onPlayerBuffering(currentWindowIndex: Int) {

    }

    override fun onPlayerPlaying(currentWindowIndex: Int) {
        // Showing the view here, rather than in loadVideo, means it appears only once frames are
        // actually playing.
        Handler(Looper.getMainLooper()).post {
            visibility = View.VISIBLE
        }
    }

    override fun onPlayBtnTap(): Boolean { return false }

    override fun onPlayerPaused(currentWindowIndex: Int) {

    }

    override fun createExoPlayerCalled(isToPrepare: Boolean) {

    }

    override fun releaseExoPlayerCalled() {

    }

    override fun onPauseBtnTap(): Boolean { return false }

    override fun onVideoTapped() { }

    override fun onPlayerError(errorString: String) { }

}
