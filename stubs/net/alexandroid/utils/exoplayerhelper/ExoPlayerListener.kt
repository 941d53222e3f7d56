// Stand-in for the ExoPlayerHelper library's listener (net.alexandroid.utils:exoplayerhelper), which
// no reachable registry serves: the callbacks VideoPlayerView overrides, each a no-op by default.
package net.alexandroid.utils.exoplayerhelper

interface ExoPlayerListener {
    fun createExoPlayerCalled(isToPrepare: Boolean) {}

    fun releaseExoPlayerCalled() {}

    fun onVideoResumeDataLoaded(window: Int, position: Long, isResumeWhenReady: Boolean) {}

    fun onLoadingStatusChanged(isLoading: Boolean, bufferedPosition: Long, bufferedPercentage: Int) {}

    fun onTracksChanged(currentWindowIndex: Int, nextWindowIndex: Int, isPlayBackStateReady: Boolean) {}

    fun onPlayerStateIdle(currentWindowIndex: Int) {}

    fun onPlayerBuffering(currentWindowIndex: Int) {}

    fun onPlayerPlaying(currentWindowIndex: Int) {}

    fun onPlayerPaused(currentWindowIndex: Int) {}

    fun onPlayerStateEnded(currentWindowIndex: Int) {}

    fun onPlayerError(errorString: String) {}

    fun onMuteStateChanged(isMuted: Boolean) {}

    fun onVideoTapped() {}

    /** Return true to consume the tap. */
    fun onPlayBtnTap(): Boolean = false

    /** Return true to consume the tap. */
    fun onPauseBtnTap(): Boolean = false

    fun onFullScreenBtnTap() {}
}
