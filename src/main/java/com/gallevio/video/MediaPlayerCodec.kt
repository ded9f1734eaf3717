/*
 * Wraps an Android MediaPlayer so that its callbacks become a stream of VideoPlayEvent values in
 * eventChannel, and keeps track of a coarse playback state. One inner listener object receives the
 * prepared, size, error, info, buffering and completion callbacks. Each callback builds an event
 * tagged with the current label and queues it. The prepared and error callbacks also resume a
 * stored continuation, so a suspended caller learns the outcome. Size changes pass through
 * ScaleMatrixCalculator to produce a transform matrix for the chosen ScalableType, and state moves
 * from Prepared to Started, Completed or Error to gate isPlaying.
 */
@file:Suppress("DEPRECATION_ERROR")
package com.gallevio.video

import android.content.Context
import android.graphics.Matrix
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.config.Logger
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel

/**
 * Serves as its own CoroutineScope on the default dispatcher, so cancelling job cancels every
 * coroutine launched in this scope.
 */
class MediaPlayerCodec(private val context: Context) : CoroutineScope {

    /**
     * The buffer is unbounded, so offer from a player callback always enqueues without suspending.
     * Consumers read events in the order the callbacks fired.
     */
    val eventChannel = Channel<VideoPlayEvent>(Channel.UNLIMITED)

    companion object {
        // Read once per process; every debug log in this class checks it.
        private val isDebug = AppConfig.isDebug()
    }

    private val job = Job()
    override val coroutineContext: CoroutineContext = Dispatchers.Default + job
    /**
     * Backed by a single thread, so work dispatched on it runs one task at a time in submission
     * order.
     */
    private val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private var mediaPlayer: MediaPlayer? = null
    var frameSize: VideoSize? = null
    var label: String = ""
    private var logPrefix = ""
    private var autoStart = true
    private var pendingState: PlayerState = PlayerState.IdleState

    /**
     * Only identity matters: state checks use !== against these singletons, and the integer codes
     * are not read anywhere here.
     */
    sealed class PlayerState(private val code: Int) {
        object ErrorState : PlayerState(-1)
        object IdleState : PlayerState(0)
        object PreparedState : PlayerState(1)
        object StartedState : PlayerState(2)
        object CompletedState : PlayerState(5)
    }

    /**
     * Volatile because listener callbacks write it and isPlaying reads it, possibly on different
     * threads.
     */
    @Volatile
    var state: PlayerState = PlayerState.IdleState
        private set

    /**
     * This is the single point where state changes, so when isDebug is set every transition is
     * logged with startTime and label.
     */
    private fun applyState(newState: PlayerState) {
        state = newState
        if (isDebug) {
            Log.w("PGMediaCodec", "$startTime[$label]mediaState: $state")
        }
    }

    var videoSize: VideoSize? = null
        private set
    var dataUri: Uri? = null
        private set

    /**
     * Setting the source also parses dataUri and flags HLS by substring. For example,
     * "a/b.M3U8?x=1" lowercases to contain ".m3u8", and "list.m3u" matches the second test, while
     * "clip.mp4" leaves isHls false.
     */
    var dataSource: String = ""
        set(value) {
            field = value
            dataUri = Uri.parse(value)
            isHls = dataUri.toString().lowercase().contains(".m3u8")
                    || value.lowercase().contains(".m3u")

        }

    private var scaleType: ScalableType = ScalableType.FIT_WIDTH
    private val listener: PlayerListener = PlayerListener()
    private var isHls = false
    private var startTime = 0L

    @Volatile
    private var released = false
    /**
     * True only in Started or Completed; Error, Idle and Prepared all count as inactive.
     */
    private val isStateActive: Boolean
        get() = state !== PlayerState.ErrorState &&
                state !== PlayerState.IdleState &&
                state !== PlayerState.PreparedState

    /**
     * Asks the player only when it is not released and the state is active, so an idle or errored
     * codec reports false without touching MediaPlayer.
     */
    fun isPlaying(): Boolean = if (released || !isStateActive)
        false
    else
        mediaPlayer?.isPlaying ?: false

    /**
     * Returns -1 when no player exists; otherwise it returns the player's own value.
     */
    fun getDuration(): Int =
            mediaPlayer?.duration ?: -1

    fun getCurrentPosition(): Int =
            mediaPlayer?.currentPosition ?: -1

    /**
     * One instance serves every listener role, so all callbacks share lastSize and the single
     * continuation.
     */
    private inner class PlayerListener : MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener {

        /**
         * When non-null, onPrepared and onError resume it with their event. Resuming an already
         * resumed continuation throws IllegalStateException, which the empty catch blocks absorb.
         */
        private var continuation: Continuation<VideoPlayEvent>? = null
        private var lastSize: VideoSize? = null
        override fun onPrepared(mp: MediaPlayer) {
            if (isDebug) {
                Logger.debug("${logPrefix}[$label]onPrepared $dataUri")
            }
            // Records the prepared frame size in both lastSize and frameSize before choosing a
            // branch.
            val videoWidth = mp.videoWidth
            val videoHeight = mp.videoHeight
            VideoSize(videoWidth, videoHeight).apply {
                lastSize = this
                frameSize = this
                // A prepare that arrives outside PreparedState is logged as an error but still
                // delivered. The waiter is resumed first, then the event is queued, and state is
                // left unchanged.
                if (state !== PlayerState.PreparedState) {
                    Log.e("PGMediaCodec", "${logPrefix}[$label]onPrepared error currentState $state, videoWidth=$videoWidth, videoHeight=$videoHeight")
                    VideoPlayEvent.OnPreparedEvent(this).apply {
                        label = this@MediaPlayerCodec.label
                        try {
                            continuation?.resume(this)
                        } catch (e: Exception) {
                        }
                        eventChannel.let {
                            if (!it.isFull) {
                                it.offer(this)
                            }
                        }
                    }
                } else {
                    // On the normal path, state moves straight to Started, the event is queued,
                    // and then the waiter is resumed.
                    applyState(PlayerState.StartedState)
                    VideoPlayEvent.OnPreparedEvent(this).apply {
                        label = this@MediaPlayerCodec.label
                        eventChannel.let {
                            if (!it.isFull) {
                                it.offer(this)
                            }
                        }
                        try {
                            continuation?.resume(this)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        override fun onVideoSizeChanged(mp: MediaPlayer, w: Int, h: Int) {
            // A zero dimension means no size is known yet; skipping it avoids Infinity or NaN
            // scale factors.
            if (w == 0 || h == 0)
                return
            val lastVideoSize = videoSize
            VideoSize(w, h).apply {
                lastSize = this
                frameSize = this
                // Here videoSize serves as the view size and the new frame as the video size. The
                // !! requires videoSize to be set before any nonzero size callback arrives;
                // otherwise it throws NullPointerException.
                ScaleMatrixCalculator(lastVideoSize!!, this)
                        .apply { label = logPrefix }
                        .computeMatrix(scaleType)
                        .let {
                            VideoPlayEvent.OnVideoSizeChangedEvent(w, h, it).apply {
                                label = this@MediaPlayerCodec.label
                                eventChannel.let {
                                    if (!it.isFull) {
                                        it.offer(this)
                                    }
                                }
                            }

                        }
            }
        }

        override fun onCompletion(mp: MediaPlayer?) {
            if (isDebug) {
                Logger.debug("${logPrefix}[$label]onCompletion")
            }
            // Completed keeps isStateActive true, so isPlaying then defers to the player itself.
            applyState(PlayerState.CompletedState)
            VideoPlayEvent.CompletionEvent().apply {
                label = this@MediaPlayerCodec.label
                eventChannel.let {
                    if (!it.isFull) {
                        it.offer(this)
                    }
                }
            }
        }

        override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            if (isDebug) {
                Logger.debug("${logPrefix}[$label]onError() called with mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]")
            }
            applyState(PlayerState.ErrorState)
            VideoPlayEvent.OnError(what, extra).apply {
                label = this@MediaPlayerCodec.label
                eventChannel.let {
                    if (!it.isFull) {
                        it.offer(this)
                    }
                }
                try {
                    continuation?.resume(this)
                } catch (e: Exception) {
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not go on to call
            // onCompletion.
            return true
        }

        override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
            if (isDebug) {
                Logger.debug("${logPrefix}[$label]onInfo what = [" + what + "], extra = [" + extra + "]")
            }
            VideoPlayEvent.OnInfo(what, extra).apply {
                label = this@MediaPlayerCodec.label
                eventChannel.let {
                    if (!it.isFull) {
                        it.offer(this)
                    }
                }
            }
            // Returning true reports the info as handled; every code is forwarded unfiltered.
            return true
        }

        override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
            VideoPlayEvent.OnBufferingUpdate(percent).apply {
                label = this@MediaPlayerCodec.label
                eventChannel.let {
                    if (!it.isFull) {
                        it.offer(this)
                    }
                }
            }
        }
    }

    @Suppress("CanSealedSubClassBeObject")
    sealed class VideoPlayEvent {
        /**
         * A mutable tag set after construction from the codec's label; it is not part of any
         * event's equals or hashCode.
         */
        var label = ""

        class OnPreparedEvent(private val videoSize: VideoSize?) : VideoPlayEvent() {
            override fun toString(): String = "OnPrepared(videoSize=$videoSize)"
            /**
             * VideoSize does not override equals, so two prepared events are equal only when they
             * hold the same VideoSize instance or both hold null.
             */
            override fun equals(other: Any?): Boolean = when {
                this === other -> true
                other !is OnPreparedEvent -> false
                else -> videoSize == other.videoSize
            }

            override fun hashCode(): Int = videoSize?.hashCode() ?: 0
        }

        class OnVideoSizeChangedEvent(
                private val w: Int,
                private val h: Int,
                private val matrix: Matrix?
        ) :
                VideoPlayEvent() {
            override fun toString(): String = "OnVideoSizeChanged(width=$w, height=$h, matrix=$matrix)"
            override fun equals(other: Any?): Boolean = when {
                this === other -> true
                other !is OnVideoSizeChangedEvent -> false
                else -> w == other.w && h == other.h && matrix == other.matrix

            }

            /**
             * Example: 1920x1080 with a null matrix gives (1920*31+1080)*31 = 1878600.
             */
            override fun hashCode(): Int = (w * 31 + h) * 31 + (matrix?.hashCode() ?: 0)
        }

        /**
         * Data classes compare by their fields. CompletionEvent is a plain class, so each of its
         * instances is distinct.
         */
        data class OnBufferingUpdate(private val percent: Int) : VideoPlayEvent()

        class CompletionEvent : VideoPlayEvent()

        data class OnError(private val code: Int, private val extra: Int) : VideoPlayEvent()

        data class OnInfo(private val code: Int, private val extra: Int) : VideoPlayEvent()
    }
}
