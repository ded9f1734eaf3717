/*
 * Fragment panel with one start-point seek bar, ranging from -1000 to 1000, that sets the curve of
 * the text item selected in the editor's photo view. onAttach stores the host editor and opens a
 * throttled stream. onCreateView feeds every bar change into that stream, and its subscriber calls
 * applyCurve on the main thread. Both paths share lastProgress and skip any value already applied.
 * The subscription lives from onAttach until onDestroy disposes it.
 */
package com.bravonex.app.release

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.imagelib.filter.StartPointSeekBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * 曲线调节
 */

class FragmentTextCurve : CommonBaseFragment() {

    private var editor: EditorActivity? = null
    private var preferences: SharedPreferences? = null
    private var disposable: Disposable? = null
    /**
     * Last curve value passed to applyCurve; it starts at 0.
     */
    private var lastProgress = 0
    private val progressSubject: PublishSubject<Int> = PublishSubject.create()

    /**
     * Only an EditorActivity host is kept. Any other context leaves editor null, so no preferences
     * or subscription are set up and applyCurve does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is EditorActivity) {
            editor = context
        }
        editor?.let {
            preferences = it.getSharedPreferences(it.packageName, Context.MODE_PRIVATE)

            // Progress events are throttled to the latest one in each 100 ms window and then
            // handled on the main thread, because applyCurve touches views. Errors are only
            // printed, and the subscription stays alive until onDestroy. The subject is subscribed
            // here at once: a subject keeps no events, so a subscription left to a background
            // thread lost the bar's first moves made before that thread ran.
            disposable = progressSubject.throttleLatest(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<Int> {
                override fun accept(t: Int) {
                    handleProgress(t)
                }

                // Skips a value equal to the last one applied, such as a throttled event repeating
                // the value onCreateView already set.
                fun handleProgress(value: Int) {
                    if (lastProgress == value)
                        return

                    applyCurve(value)
                    lastProgress = value
                }
            }, Consumer<Throwable> { it.printStackTrace() })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.photo_evruc_txet_tnemgarf, container, false)
        val curveSeekBar = root.findViewById<View>(R.id.curve_seek_bar) as StartPointSeekBar
        curveSeekBar.setRange(-1000, 1000);

        // The bar starts at curveValue, set before the listener is attached, so this first
        // position is not pushed into the subject. If it differs from lastProgress it is applied
        // at once. On a fresh fragment lastProgress is 0, so a selected text whose curve is
        // unavailable or locked gets curve 400 here.
        curveSeekBar.setProgress(curveValue)
        if (lastProgress != curveValue) {
            applyCurve(curveValue)
            lastProgress = curveValue
        }

        curveSeekBar.setStartPointEnabled(true)
        curveSeekBar.setOnSeekBarChangeListener(object : StartPointSeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: StartPointSeekBar?, progress: Int, fromUser: Boolean) {
                // Every change goes to the subject, whether or not the user made it; throttling
                // and the duplicate check happen downstream.
                progressSubject.onNext(progress)
            }

            override fun onStartTrackingTouch(seekBar: StartPointSeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: StartPointSeekBar?) {

            }

        })
        return root
    }

    /**
     * Does nothing unless a TextItem is selected.
     */
    private fun applyCurve(value: Int) {
        editor?.getPhotoView()?.selectedItem?.let { item ->
            (item as? TextItem)?.let {
                it.keepingCenter { it.setCurve(value, true) } // the text bends about its middle
                editor?.getPhotoView()?.invalidate()
            }
        }
    }

    /**
     * Gives the selected text's curve when it is a TextItem whose curve is available and not
     * locked; in every other case it gives 400.
     */
    private val curveValue: Int
        get() {
            editor?.getPhotoView()?.let {
                it.selectedItem?.let { item ->
                    if (((item as? TextItem)?.let {
                                it.isCurveAvailable() && !it.isCurveLocked()
                            } == true)) {
                        return (item as TextItem).getCurve()
                    }
                }
            }
            return 400
        }


    /**
     * Ends the subscription made in onAttach, so no throttled event calls applyCurve after the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun clearViewCache() {
        viewCache?.clear()
    }

    private var viewCache: HashMap<Int, View>? = null

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object
}
