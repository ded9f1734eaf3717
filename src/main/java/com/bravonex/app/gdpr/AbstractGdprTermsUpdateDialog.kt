/*
 * Base for the terms dialogs: it shows a chosen subclass, opens tapped links in
 * SimpleWebViewActivity and ends the flow by ending the process. acceptTerms sets the accepted
 * flag and relaunches the launch activity before exiting, while scheduleRestart exits after a
 * short delay without relaunching.
 */
package com.bravonex.app.gdpr

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.bravonex.baselib.common.DialogUtils
import com.bravonex.baselib.common.SimpleWebViewActivity
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.release.GdprCheckUtils
import com.bravonex.baselib.util.TextLinkUtils
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

open class AbstractGdprTermsUpdateDialog() : DialogFragment() {
    private val bufferSize = 1 * 1024
    protected val linkClickListener: TextLinkUtils.OnLinkClickListener = object : TextLinkUtils.OnLinkClickListener {
        override fun onLinkClick(view: TextView, url: String): Boolean {
            SimpleWebViewActivity.start(context, url, "")
            return true
        }
    }

    /**
     * Shows the dialog argument rather than this instance. It returns true only when activity and
     * dialog are both non-null, and it always tags the fragment with GdprTermsUpdateDialog's
     * simple name.
     */
    fun showDialog(activity: FragmentActivity?, dialog: AbstractGdprTermsUpdateDialog?): Boolean {
        activity?.let {
            if (dialog != null) {
                val tag = GdprTermsUpdateDialog::class.java.simpleName
                DialogUtils.showFragment(it.supportFragmentManager, dialog, tag)
                return true
            } else {
                return false
            }
        }
        return false
    }

    fun acceptTerms() {
        // Set before restartApp, which ends the process.
        GdprCheckUtils.setTermsAccepted(true)
        restartApp()
    }

    protected fun scheduleRestart() {
        // About 200 ms later, GdprUpdateObserver.onComplete runs on the main thread and exits; the
        // Disposable is not kept.
        Completable.complete().delay(200, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(GdprUpdateObserver())
    }

    fun restartApp() {
        with(this.dialog!!.context) {
            val packageManager = this.packageManager
            val intent = packageManager.getLaunchIntentForPackage(this.packageName)
            // makeRestartActivityTask starts the launch activity in a cleared task, so it must run
            // before exit(0) ends the process.
            this.startActivity(Intent.makeRestartActivityTask(intent?.component))
            Runtime.getRuntime().exit(0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    class GdprUpdateObserver : CompletableObserver {
        override fun onComplete() {
            System.exit(0)
        }

        override fun onSubscribe(d: Disposable) {
        }

        override fun onError(e: Throwable) {
            CrashReporter.reportException(e)
        }
    }
}
