// Stand-in for the ExoPlayerHelper library (net.alexandroid.utils:exoplayerhelper), which no
// reachable registry serves: the builder and lifecycle members VideoPlayerView calls, handing the
// work to the real ExoPlayer and reporting the player's state changes to an ExoPlayerListener.
package net.alexandroid.utils.exoplayerhelper

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.ui.PlayerView

/**
 * The player is built and attached to the view by createAndPrepare, released on stop or destroy
 * and built again on the next start or resume at the position it had. A pause remembers whether
 * it was playing, and the following resume restores that.
 */
class ExoPlayerHelper private constructor(
    private val context: Context,
    private val playerView: PlayerView,
    private val urls: List<String>,
    private var isMuted: Boolean,
    private val isMuteOnTap: Boolean,
    private val isRepeatOn: Boolean,
    private var resumeWhenReady: Boolean,
    private val listener: ExoPlayerListener?
) {
    class Builder(private val context: Context, private val playerView: PlayerView) {
        private var urls: List<String> = emptyList()
        private var isMuted = false
        private var isMuteOnTap = false
        private var isAutoPlay = true
        private var isRepeatOn = false
        private var areControllersVisible = true
        private var listener: ExoPlayerListener? = null

        /** Starts muted or not; with the button on, a tap on the video toggles the sound. */
        fun addMuteButton(isMuted: Boolean, isMuteButtonOn: Boolean): Builder {
            this.isMuted = isMuted
            this.isMuteOnTap = isMuteButtonOn
            return this
        }

        fun setAutoPlayOn(isAutoPlay: Boolean): Builder {
            this.isAutoPlay = isAutoPlay
            return this
        }

        fun setRepeatModeOn(isRepeatOn: Boolean): Builder {
            this.isRepeatOn = isRepeatOn
            return this
        }

        fun setExoPlayerEventsListener(listener: ExoPlayerListener): Builder {
            this.listener = listener
            return this
        }

        fun setVideoUrls(vararg urls: String): Builder {
            this.urls = urls.toList()
            return this
        }

        fun setUiControllersVisibility(isVisible: Boolean): Builder {
            this.areControllersVisible = isVisible
            return this
        }

        fun createAndPrepare(): ExoPlayerHelper {
            playerView.useController = areControllersVisible
            val helper = ExoPlayerHelper(context, playerView, urls, isMuted, isMuteOnTap, isRepeatOn, isAutoPlay, listener)
            playerView.setOnClickListener { helper.onViewTapped() }
            helper.createPlayer()
            return helper
        }
    }

    private var player: ExoPlayer? = null
    private var resumeIndex = 0
    private var resumePosition = 0L
    private var hasResumeData = false
    private var isPausedByLifecycle = false

    private val events = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            val index = player?.currentMediaItemIndex ?: return
            when (playbackState) {
                Player.STATE_IDLE -> listener?.onPlayerStateIdle(index)
                Player.STATE_BUFFERING -> listener?.onPlayerBuffering(index)
                Player.STATE_ENDED -> listener?.onPlayerStateEnded(index)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val current = player ?: return
            if (isPlaying) {
                listener?.onPlayerPlaying(current.currentMediaItemIndex)
            } else if (current.playbackState == Player.STATE_READY) {
                listener?.onPlayerPaused(current.currentMediaItemIndex)
            }
        }

        override fun onIsLoadingChanged(isLoading: Boolean) {
            val current = player ?: return
            listener?.onLoadingStatusChanged(isLoading, current.bufferedPosition, current.bufferedPercentage)
        }

        override fun onTracksChanged(tracks: Tracks) {
            val current = player ?: return
            listener?.onTracksChanged(current.currentMediaItemIndex, current.nextMediaItemIndex,
                current.playbackState == Player.STATE_READY)
        }

        override fun onVolumeChanged(volume: Float) {
            listener?.onMuteStateChanged(volume == 0f)
        }

        override fun onPlayerError(error: PlaybackException) {
            listener?.onPlayerError(error.message ?: error.errorCodeName)
        }
    }

    fun onActivityStart() {
        if (player == null) createPlayer()
    }

    fun onActivityResume() {
        if (player == null) createPlayer()
        if (isPausedByLifecycle) {
            isPausedByLifecycle = false
            player?.playWhenReady = resumeWhenReady
        }
    }

    fun onActivityPause() {
        val current = player ?: return
        if (!isPausedByLifecycle) {
            resumeWhenReady = current.playWhenReady
            isPausedByLifecycle = true
        }
        current.pause()
    }

    fun onActivityStop() {
        releasePlayer()
    }

    fun onActivityDestroy() {
        releasePlayer()
    }

    /** Plays from where it is, or from the start once the video has ended. */
    fun playerPlay() {
        resumeWhenReady = true
        val current = player ?: return createPlayer()
        if (current.playbackState == Player.STATE_ENDED) current.seekToDefaultPosition()
        current.play()
    }

    private fun onViewTapped() {
        listener?.onVideoTapped()
        if (isMuteOnTap) {
            isMuted = !isMuted
            player?.volume = if (isMuted) 0f else 1f
        }
    }

    private fun createPlayer() {
        val created = ExoPlayer.Builder(context).build()
        created.addListener(events)
        created.repeatMode = if (isRepeatOn) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        created.volume = if (isMuted) 0f else 1f
        created.setMediaItems(urls.map { MediaItem.fromUri(it) })
        if (hasResumeData) {
            created.seekTo(resumeIndex, resumePosition)
            listener?.onVideoResumeDataLoaded(resumeIndex, resumePosition, resumeWhenReady)
        }
        created.playWhenReady = resumeWhenReady && !isPausedByLifecycle
        player = created
        playerView.player = created
        listener?.createExoPlayerCalled(true)
        created.prepare()
    }

    private fun releasePlayer() {
        val current = player ?: return
        if (!isPausedByLifecycle) resumeWhenReady = current.playWhenReady
        resumeIndex = current.currentMediaItemIndex
        resumePosition = maxOf(0L, current.contentPosition)
        hasResumeData = true
        current.removeListener(events)
        current.release()
        playerView.player = null
        player = null
        listener?.releaseExoPlayerCalled()
    }
}
