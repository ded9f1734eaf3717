/*
 * Reads three optional arguments when created, inflates a panel with three buttons, and hides the
 * host EditorActivity's panel on each button press. The grid and free buttons then call addImage
 * with false and true respectively. addImage logs a tracking event and then either passes that
 * flag to the activity's add-image panel when adding is allowed, or shows a toast chosen by
 * EditorConfig.editMode and the stored image count.
 */
package com.bravonex.app.release

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bravonex.app.R
import com.bravonex.app.common.BugTracker
import com.bravonex.app.common.EditorConfig
import com.bravonex.baselib.common.CommonBaseFragment
import com.bravonex.baselib.common.ToastUtils
import java.lang.ref.WeakReference

class FragmentAddImage : CommonBaseFragment() {
    private var canAddImage = false

    private var imageCount = 0

    private var modeStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (null != args) {
            // Missing keys fall back to "", false and 0, and the same defaults stay in place when
            // no arguments bundle was set.
            modeStr = args.getString("modeStr", "")
            canAddImage = args.getBoolean("canAddImg", false)
            imageCount = args.getInt("imageCount", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.photo_egami_dda_tnemgarf, container, false)
        bindClickListeners(view)
        return view
    }

    fun bindClickListeners(view: View) {
        // Giving the root a click listener makes it clickable, so taps on empty panel space are
        // consumed here instead of reaching views behind it.
        view.setOnClickListener(AddImageNoOpClickListener)
        val gridBtn = view.findViewById<View>(R.id.add_photo_to_grid)
        gridBtn.setOnClickListener {
            val activity = activity
            if (activity is EditorActivity) {
                // The panel is hidden before addImage runs, so it stays hidden even when addImage
                // ends with only a toast.
                activity.setPanelVisible(false)
            }
            addImage(false)
        }
        val freeBtn = view.findViewById<View>(R.id.add_photo_on_it)
        freeBtn.setOnClickListener {
            val activity = activity
            if (activity is EditorActivity) {
                activity.setPanelVisible(false)
            }
            addImage(true)
        }
        val cancelBtn = view.findViewById<View>(R.id.cancel_btn)
        cancelBtn.setOnClickListener {
            val activity = activity
            if (activity is EditorActivity) {
                activity.setPanelVisible(false)
            }
        }
    }

    private fun addImage(addOn: Boolean) {
        // The event is logged on every press, whether or not adding is allowed.
        BugTracker.track("$modeStr/banner/AddImg")
        if (canAddImage) {
            val activity = activity
            if (activity is EditorActivity) {
                activity.openAddImagePanel(addOn)
            }
        } else {
            // In mode 4 the layout-support check can return early with its own toast, so the count
            // toast below is never reached in that case.
            if (EditorConfig.editMode == 4) {
                val container = ImageContainer.getInstance()
                if (!container.isSupportLayout) {
                    ToastUtils.showToast(
                        WeakReference<Context?>(getActivity()),
                        getString(R.string.photo_etalpmet_gmi_dda_tonnac)
                    )
                    return
                }
            }
            // Modes 0, 1, 4 and 20 format the message with imageCount (for example 6 gives the
            // argument 6), and mode 9 always formats it with 1. Any other mode shows nothing, so
            // the press has no visible effect.
            if (EditorConfig.editMode == 0 || EditorConfig.editMode == 1 || EditorConfig.editMode == 4 || EditorConfig.editMode == 20
            ) {
                ToastUtils.showToast(
                    WeakReference<Context?>(getActivity()),
                    String.format(getString(R.string.photo_x_naht_erom_on), imageCount)
                )
            } else if (EditorConfig.editMode == 9) {
                ToastUtils.showToast(
                    WeakReference<Context?>(getActivity()),
                    String.format(getString(R.string.photo_x_naht_erom_on), 1)
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object

    /**
     * One stateless instance is shared by every fragment created from this class.
     */
    private object AddImageNoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Do nothing - just consume the event
        }
    }
}
