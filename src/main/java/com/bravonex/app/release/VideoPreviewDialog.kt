/*
 * A full-screen dialog that plays a chosen video and lets the user post or cancel it. onCreateView
 * wires the dialog's cancel and back-key handling, then starts playback. When the player is
 * prepared, the file's duration, size and dimensions fill a VideoInfo, and the post button is
 * enabled. Videos longer than 15 seconds are sent back to the start every 15 seconds by an Rx
 * timer, while shorter ones loop in the player. The timer is disposed in onDestroy.
 */
package com.bravonex.app.release

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import com.bravonex.app.R
import com.bravonex.baselib.FragmentArgumentDelegate
import com.bravonex.baselib.dialogs.AbsFullScreenDialog
import com.bravonex.baselib.view.IconFontTextView
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class VideoPreviewDialog() : AbsFullScreenDialog() {
    private val filePathHolder = FragmentArgumentDelegate<String>()
    private val filePath by filePathHolder

    private lateinit var rootView: View
    /**
     * Set in onAttach. The parent fragment takes precedence over the host context, and the field
     * stays null if neither implements Listener.
     */
    private var listener: Listener? = null

    /**
     * Reads rootView, so videoView must not be touched before onCreateView has assigned it.
     */
    private val videoViewLazy = lazy { rootView.findViewById(R.id.video_view) as VideoView }
    private val videoView by videoViewLazy

    private var disposable: Disposable? = null

    /**
     * A single mutable instance that onPrepared fills in and that is handed as-is to onPost.
     */
    private var videoInfo = VideoInfo()

    companion object

    interface Listener {
        fun onCancel()
        fun onPost(info: VideoInfo)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = parentFragment as? Listener ?: context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.rootView = inflater.inflate(R.layout.photo_golaid_weiverp_oediv, container, false)
        setupDialogListeners()
        setupViews(rootView)
        return rootView
    }

    private fun setupDialogListeners() {
        // Relies on the dialog already existing when onCreateView runs.
        dialog!!.setOnCancelListener {
            listener?.onCancel()
        }
        // Reports a cancel only on the back key's ACTION_UP, so one press notifies once. Returning
        // false leaves the event unconsumed.
        dialog!!.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    listener?.onCancel()
                    dismissAllowingStateLoss()
                }
            }
            false
        }
    }

    private fun setupViews(view: View) {
        val closeBtn = view.findViewById<IconFontTextView>(R.id.close_btn)
        // Only notifies the listener; the dialog is not dismissed here.
        closeBtn.setOnClickListener {
            listener?.onCancel()
        }

        val postButton = view.findViewById<Button>(R.id.post_button)
        // Stays disabled until onPrepared has filled videoInfo, so a post cannot send the empty
        // defaults.
        postButton.isEnabled = false
        postButton.setOnClickListener {
            listener?.onPost(videoInfo)
        }

        val title = view.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.photo_detimil_daolpu_oediv, 15)

        videoView.setOnPreparedListener {
            // Truncates milliseconds to whole seconds; for example, 15999 ms becomes 15.
            videoInfo.duration = TimeUnit.MILLISECONDS.toSeconds(it.duration.toLong())
            videoInfo.path = filePath
            videoInfo.size = File(filePath).length()
            videoInfo.width = it.videoWidth
            videoInfo.height = it.videoHeight
            postButton.isEnabled = true
            // The test is strictly greater. A 15000 ms video loops in the player, while a 20000 ms
            // one plays its first 15 seconds and is then sent back to the start. Disposing first
            // stops a repeated prepare from running two timers.
            if (it.duration > TimeUnit.SECONDS.toMillis(15)) {
                disposable?.dispose()
                disposable = startLooping()
                rootView.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
            }else
                it.isLooping = true
        }
        videoView.setVideoURI(Uri.parse(filePath))
        videoView.requestFocus()
        videoView.start()
    }

    private fun startLooping(): Disposable {
        // defer builds a fresh 15 second timer for each subscription. repeat resubscribes after
        // each emission, so playback seeks back to 0 every 15 seconds.
        return Observable.defer(PlaybackTimerSource)
                .repeat()
                .subscribeOn(Schedulers.io())
                .subscribe {
                    // The timer emits off the main thread, so the seek is posted to the view's
                    // thread.
                    videoView.post { videoView.seekTo(0) }
                }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the seek-back timer so it no longer posts to the view after the dialog is
        // destroyed.
        disposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback each time the dialog resumes.
        videoView.start()
    }

    /**
     * Holds no state, so one object serves every subscription. Each call builds a new timer that
     * emits once after 15 seconds and then completes.
     */
    private object PlaybackTimerSource : Callable<Observable<Long>> {
        override fun call(): Observable<Long> {
            return createTimer()
        }

        private fun createTimer(): Observable<Long> {
            return Observable.timer(15, TimeUnit.SECONDS)
        }
    }

    data class VideoInfo(
            var path: String = "",
            var duration: Long = 0L,
            var size: Long = 0L,
            var width: Int = 0,
            var height: Int = 0
    )
}
