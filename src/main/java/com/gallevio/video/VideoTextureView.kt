/*
 * Provides a TextureView that listens to its own SurfaceTexture, records the surface as a
 * SurfaceState, and relays each callback to every registered custom listener and state listener.
 * Playback objects live in a per-view map of MediaPlayerCodec keyed by the tagId string.
 * setVideoPath creates the codec for the current key on first use, and the state, frame size and
 * timing properties all read from that entry. Set tagId before setVideoPath, because the key is
 * copied from it only then. The view also serves as a coroutine scope on the main dispatcher.
 */
package com.gallevio.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.bravonex.baselib.AppConfig
import com.bravonex.baselib.config.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * 1. 可以使用setVideoPath来设置视频
 * 2. 可以使用setCustomSurfaceTextureListener来添加SurfaceTextureListener
 * 3. 可以使用setSurfaceTextureStateListener来添加Surface状态监听
 */
class VideoTextureView : TextureView, TextureView.SurfaceTextureListener, CoroutineScope {

    private var hls = false

    private var videoUri: Uri? = null

    private var context: Context? = null

    private var surface: Surface? = null

    private var mediaPlayerCallback: MediaPlayerCallback? = null

    private var hasAudio = false

    /**
     * Changing it updates only the log prefix; the player key follows it at the next setVideoPath.
     */
    var tagId : Long = 0L
        set(value) {
            field = value
            logPrefix = "[$value] "
        }

    private val coroutineJob = Job()

    override val coroutineContext:CoroutineContext = Dispatchers.Main + coroutineJob

    /**
     * The getter ignores the backing field and reports the current key's player state, or Idle
     * when no player exists yet.
     */
    @Volatile
    private var currentState : MediaPlayerCodec.PlayerState = MediaPlayerCodec.PlayerState.IdleState
        get() {
            val mp = players[playerKey]
            return mp?.state ?: MediaPlayerCodec.PlayerState.IdleState
        }

    private var mute = true

    private var autoPlay = true

    private val customSurfaceTextureListeners = HashSet<SurfaceTextureListener>()

    private val surfaceTextureStateListeners = HashSet<SurfaceStateListener>()

    private var scaleType: ScalableType? = ScalableType.FIT_WIDTH

    val videoSize : VideoSize?
    get() {
        return players[playerKey]?.frameSize
    }

    /**
     * Yields (duration, position) only while the current player is playing; otherwise both values
     * are -1.
     */
    val currentPlayingTimeInfo : Pair<Int,Int>
    get() {
        val mp = players[playerKey]

        val isPlaying = mp?.isPlaying() ?: false
        return if (isPlaying) {
            return Pair(mp?.getDuration() ?: -1, mp?.getCurrentPosition() ?: -1)
        } else {
            Pair(-1,-1)
        }
    }

    companion object {
        private val debugEnabled = AppConfig.isDebug()
    }

    private val players = ConcurrentHashMap<String,MediaPlayerCodec>()

    private var playerKey = ""

    @Volatile
    var surfaceState : SurfaceState = SurfaceState.UnsetSurfaceState

    private var logPrefix = ""

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    fun setMute(mute: Boolean) {
        this.mute = mute
    }

    fun setHasAudio(hasAudio: Boolean) {
        this.hasAudio = hasAudio
    }

    fun setMediaPlayerCallback(callback: MediaPlayerCallback?) {
        this.mediaPlayerCallback = callback
    }

    private fun initialize() {
        this.context = getContext()
        // The view is its own listener. Callers add theirs through
        // setCustomSurfaceTextureListener, since assigning surfaceTextureListener directly would
        // cut off the state tracking below.
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        this.surface = Surface(surface)
        // The state is updated before the listeners run, so they read the new value.
        surfaceState = SurfaceState.AvailableSurfaceState(width, height)
        if (debugEnabled) {
            Logger.debug("$logPrefix[$playerKey]onSurfaceTextureAvailable " + surfaceState)
        }
        customSurfaceTextureListeners.forEach {
            it.onSurfaceTextureAvailable(surface, width, height)
        }
        surfaceTextureStateListeners.forEach {
            it.onSurfaceStateChanged(surfaceState)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceState = SurfaceState.AvailableSurfaceState(width, height)
        if (debugEnabled) {
            Logger.debug("$logPrefix[$playerKey]onSurfaceTextureSizeChanged " + surfaceState)
        }
        customSurfaceTextureListeners.forEach {
            it.onSurfaceTextureSizeChanged(surface, width, height)
        }
        surfaceTextureStateListeners.forEach {
            it.onSurfaceStateChanged(surfaceState)
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Releases the Surface created in onSurfaceTextureAvailable; a new one is made when the
        // texture becomes available again.
        this.surface?.release()
        this.surface = null
        surfaceState = SurfaceState.DestroyedSurfaceState
        if (debugEnabled) {
            Logger.debug("$logPrefix[$playerKey]onSurfaceTextureSizeChanged " + surfaceState)
        }
        customSurfaceTextureListeners.forEach {
            it.onSurfaceTextureDestroyed(surface)
        }
        surfaceTextureStateListeners.forEach {
            it.onSurfaceStateChanged(surfaceState)
        }
        // Returning true lets the TextureView release the SurfaceTexture itself, and nothing may
        // render into it afterwards.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        customSurfaceTextureListeners.forEach {
            it.onSurfaceTextureUpdated(surface)
        }
        // Each frame resends the unchanged state, so state listeners get repeated notifications,
        // not only changes.
        surfaceTextureStateListeners.forEach {
            it.onSurfaceStateChanged(surfaceState)
        }
    }

    fun setVideoPath(path: String) {
        setVideoURI(Uri.parse(path))
    }

    private fun setVideoURI(uri: Uri) {
        videoUri = uri
        playerKey = tagId.toString()
        if (debugEnabled) {
            Logger.debug("$logPrefix[$playerKey]setVideoURI " + uri)
        }
        // An existing entry is reused as is. Calling setVideoPath again with the same tagId keeps
        // the first codec and its earlier data source, changing only videoUri and hls.
        val mp = players[playerKey]
        if (null == mp) {
            // context is set in initialize, which both constructors call, so it is non-null here.
            val mediaPlayerCodec = MediaPlayerCodec(context!!)
            players[playerKey] = mediaPlayerCodec
            mediaPlayerCodec.label = playerKey
            mediaPlayerCodec.dataSource = videoUri.toString()
            registerPlayer(mediaPlayerCodec)
        }
        // This is a plain substring test. A path ending in movie.M3U8 is lowercased and matches,
        // as does .m3u anywhere in the URI, including the query.
        hls = videoUri.toString().lowercase().contains(".m3u8") || videoUri.toString().lowercase().contains(".m3u")
    }

    fun setCustomSurfaceTextureListener(listener: SurfaceTextureListener) {
        customSurfaceTextureListeners.add(listener)
    }

    fun setSurfaceTextureStateListener(listener: SurfaceStateListener) {
        surfaceTextureStateListeners.add(listener)
        // The listener is called at once with the current state, so a late listener does not wait
        // for the next surface event. The HashSet ignores adding the same listener twice.
        listener.onSurfaceStateChanged(surfaceState)
    }

    interface SurfaceStateListener {
        fun onSurfaceStateChanged(state: SurfaceState)
    }

    sealed class SurfaceState {
        object UnsetSurfaceState : SurfaceState()
        data class AvailableSurfaceState(private val width: Int, private val height: Int) :
            SurfaceState() {
            override fun toString(): String {
                return "AVAILABLE(width=$width, height=$height)"
            }
        }
        object DestroyedSurfaceState : SurfaceState()
    }

    private fun registerPlayer(player: MediaPlayerCodec) {
    }

}
