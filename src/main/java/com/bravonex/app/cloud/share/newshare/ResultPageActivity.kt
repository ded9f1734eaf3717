/*
 * A full-screen result screen that forwards its lifecycle, clicks, back presses and activity
 * results to a lazily created controller. The companion builds the launch intent from a path and
 * edit metadata, starts the screen for a result and bumps a stored save-page counter. The
 * controller is first touched by onShow in onCreate, so every later callback reaches that same
 * instance.
 */
package com.bravonex.app.cloud.share.newshare

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import com.bravonex.app.release.ImageSelectorBase
import com.bravonex.app.release.ParentActivity
import com.bravonex.baselib.config.RemoteConfigUtils
import com.bravonex.baselib.prefs.AppPrefs
import com.bravonex.baselib.stat.event.EditEvent

class ResultPageActivity : ParentActivity(), View.OnClickListener {
    private val presenterLazy: ShareResultController by lazy { ResultPageController(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        presenterLazy.onShow()
        // Runs on every creation, including recreation after a configuration change.
        AppPrefs.getInstance().markHasMakingPhotoOrVideo()
    }

    override fun onResume() {
        super.onResume()
        presenterLazy.onResume()
        logScreenView(javaClass)
    }

    override fun onPause() {
        super.onPause()
        presenterLazy.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The framework's teardown runs first, then destruction is reported to the controller as
        // onConfirm.
        presenterLazy.onConfirm()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        presenterLazy.onNewIntent(intent)
    }

    override fun onClick(v: View) {
        presenterLazy.onClick(v)
    }

    override fun onBackPressed() {
        // super is not called, so the screen closes only if the controller finishes it.
        presenterLazy.onCancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenterLazy.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        @JvmStatic
        fun openResultPage(
            activity: Activity,
            requestCode: Int,
            path: String?,
            type: Int,
            isWaterMark: Boolean,
            quality: Int,
            bundle: Bundle?,
            isPractice: Boolean
        ) {
            val eyefaceBarYn = EditEvent.getEyefaceBarYn(bundle)
            val eyefaceBarChange = EditEvent.getEyefaceBarChange(bundle)
            val direction = EditEvent.getDirection(bundle)
            // Only type 10 with direction byte 2 or 4 sets this flag: type 10 with direction 3, or
            // type 9 with direction 2, gives false.
            val isFromCameraGrid = type == 10 && (direction == 2.toByte() || direction == 4.toByte())
            // A null or empty path launches nothing and leaves the counter untouched.
            if (!TextUtils.isEmpty(path)) {
                val info = ShareInfo(
                    path, type, isFromCameraGrid, isWaterMark,
                    quality, eyefaceBarYn, eyefaceBarChange, isPractice
                )
                val intent = Intent(activity, ResultPageActivity::class.java)
                val extras = Bundle()
                extras.putSerializable("share_info", info)
                intent.putExtras(extras)

                // If the caller's intent has no selection mode, or holds another type, the as?
                // cast yields null and SELECT_FOR_ALL_ITEMS is used.
                val selectMode = activity.intent.getSerializableExtra("item_selection_mode") as? ImageSelectorBase.SelectMode
                    ?: ImageSelectorBase.SelectMode.SELECT_FOR_ALL_ITEMS

                intent.putExtra("item_selection_mode", selectMode)

                // Copied from the caller's intent with a default of false, separately from the
                // isWaterMark value stored in ShareInfo.
                intent.putExtra("extra_open_watermark", activity.intent.getBooleanExtra("extra_open_watermark", false))

                try {
                    activity.startActivityForResult(intent, requestCode)
                    // This is reached only if the launch did not throw, so a failed start is not
                    // counted.
                    incrementSavePageCount(activity.applicationContext)
                } catch (ignore: Exception) {
                }
            }
        }

        fun incrementSavePageCount(context: Context) {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val configName = RemoteConfigUtils.getUpdatePopupVersionCheck()
            val showUpdateByCountKey = configName + "_show_update_by_save_page_count"
            val saveCountKey = configName + "_show_update_save_page_count"
            val saveCount = sp.getInt(saveCountKey, -1)

            // The count goes up only when this flag is true and a count is already stored (-1
            // means none): 3 becomes 4, and a missing count stays missing. The keys carry the
            // remote config name as a prefix, so a new name reads fresh keys.
            if (sp.getBoolean(showUpdateByCountKey, false)) {
                if (saveCount != -1) {
                    sp.edit().putInt(saveCountKey, saveCount + 1).apply()
                }
            }
        }
    }

    interface IntentHandler {
        fun handleIntent(intent: Intent)
    }

}
