/*
 * Resolves and stores an output directory through the default shared preferences under the key
 * "SAVEPATH".
 */
package com.bravonex.app.release

import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager
import com.bravonex.app.R
import java.io.File

open class SavePath {
	companion object {
		@JvmStatic
		fun getSavePath(context: Context?): String? {
			// Default used when no path is stored: the external storage root joined with the
			// photo_eman_ppa string.
			val path = Environment.getExternalStorageDirectory()
				.absolutePath + "/" + context?.getString(R.string.photo_eman_ppa)
			val pref = PreferenceManager.getDefaultSharedPreferences(context)

			// Creates the stored or default directory on each call, before the path is returned.
			val dir = File(pref.getString("SAVEPATH", path))
			if (!dir.exists()) {
				dir.mkdirs()
			}

			return pref.getString("SAVEPATH", path)
		}

		@JvmStatic
		fun setSavePath(context: Context?, path:String) {
			val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = pref.edit()
            editor.putString("SAVEPATH", path)
            editor.apply()
		}

		@JvmStatic
		fun getHdTestPath(context: Context?):String {
			val pref = PreferenceManager.getDefaultSharedPreferences(context)
			// Unset or empty paths fall back to the storage root, so a stored "/a" gives
			// "/a/.hdtest"; nothing is created here.
			val savePath = pref.getString("SAVEPATH", "")
			return if (savePath == null || savePath == "") {
				Environment.getExternalStorageDirectory().absolutePath+"/.hdtest"
			}else {
				"$savePath/.hdtest"
			}
		}
	}
}
