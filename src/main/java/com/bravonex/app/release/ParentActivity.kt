/*
 * Base activity that screens extend, which records lifecycle state in flags, logs each lifecycle
 * step to the crash reporter, and passes results for request code 10001 to any matching fragments
 * that are open. onCreate applies the stored region and, when the launching intent carries the
 * back flag from createIntent, a custom window animation. onResume clears notifications, runs a
 * preference write on an IO thread, and applies a deferred portrait request. The isStopped flag is
 * set by onStop and onSaveInstanceState, and cleared by create, start, resume, new intent and
 * activity results. Ads are gated by updateAdsState, and coroutines run on a main-thread scope.
 */
package com.bravonex.app.release

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.analytics.FirebaseAnalytics
import com.bravonex.app.R
import com.bravonex.app.common.EditorConfig
import com.bravonex.app.iab.IabUtils
import com.bravonex.app.release.filter.FilterGroupDetailDialog
import com.bravonex.app.store.ui.PostGroupDetaildialog
import com.bravonex.baselib.common.RegionHelper
import com.bravonex.baselib.config.CrashReporter
import com.bravonex.baselib.prefs.AppPrefs as GlobalPrefManager
import com.bravonex.baselib.release.AppState
import com.bravonex.cloudlib.ads.AdUtils
import com.bravonex.util.holder.InstanceHolder
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * Implements CoroutineScope through a MainScope, so coroutines launched from subclasses run on the
 * main thread.
 */
abstract class ParentActivity : AppCompatActivity(),
        CoroutineScope {

    companion object {
        /**
         * Intent extra key read by hasBackFlag; a missing extra counts as false.
         */
        val backFlagExtra = "back_flag"
        private val mainPageTag = "MainPage"

        /**
         * Builds an Intent with no target component that holds only the back flag; a component
         * must be set before it can start an activity.
         */
        @JvmStatic
        fun createIntent(needBack: Boolean): Intent {
            val intent = Intent()
            intent.putExtra(backFlagExtra, needBack)
            return intent
        }
    }

    @JvmField
    var contentLayout: LinearLayout? = null
    /**
     * True from onStop or onSaveInstanceState until the next create, start, resume, new intent or
     * activity result.
     */
    private var isStopped = false
    /**
     * Wall-clock time of the last onStart; stopTime records the last onStop.
     */
    private var startTime: Long = 0
    private var stopTime: Long = 0
    private var isResumed = false
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var activityRef: WeakReference<Activity>? = null
    @JvmField
    var pageTitle = ""
    // 广告缓存
    private val adCache = ConcurrentHashMap<String, InstanceHolder>()
    /**
     * Stays false until updateAdsState has run at least once.
     */
    private var adsEnabled: Boolean = false
    /**
     * Portrait request deferred to the next onResume, where it is applied once and then cleared.
     */
    private var pendingPortrait: Boolean = false


    @JvmField
    var isLoaded: Boolean = false


    /**
     * Reads the back flag from the launching intent; a null intent or a missing extra gives false.
     */
    private val hasBackFlag: Boolean
        get() {
            val intent = intent
            return intent != null && getIntent().getBooleanExtra(backFlagExtra, false)
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Held weakly, so logScreenView gets null once the activity has been collected.
        activityRef = WeakReference(this)
        // An IllegalStateException from super.onCreate is printed and swallowed, so the setup
        // below still runs.
        try {
            super.onCreate(savedInstanceState)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

        // Only activities started with the back flag get the custom window animation style.
        if (hasBackFlag) {
            window.setWindowAnimations(R.style.actWindowAnim)
        }
        isStopped = false
        RegionHelper.applyRegion(this, RegionHelper.getRegion(this))
        CrashReporter.logMessage("ActivityState onCreate-" + javaClass.simpleName)
    }

    override fun onResume() {
        AppState.isForeground = true
        // Every resume cancels all notifications this app has posted.
        val notificationmanager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notificationmanager.cancelAll()
        // PrefInitializer runs as a Completable subscribed on Schedulers.io(); it
        // resets the like notification count to 1.
        Completable.create(PrefInitializer).subscribeOn(Schedulers.io())
                .subscribe()
        super.onResume()
        isStopped = false
        isResumed = true
        // Applied after super.onResume and then cleared, so each request forces portrait only
        // once.
        if (pendingPortrait) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            pendingPortrait = false
        }
        CrashReporter.logMessage("ActivityState onResume-" + javaClass.simpleName)
    }

    override fun onStart() {
        super.onStart()

        isStopped = false
        startTime = System.currentTimeMillis()
    }

    override fun onStop() {
        // The flag is set before super.onStop, so it already reads true while the superclass
        // stops.
        isStopped = true
        super.onStop()
        stopTime = System.currentTimeMillis()
        CrashReporter.logMessage("ActivityState onStop-" + javaClass.simpleName)
    }

    override fun onDestroy() {
        super.onDestroy()

        CrashReporter.logMessage("ActivityState onDestroy-" + javaClass.simpleName)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        CrashReporter.logMessage("ActivityState onUserLeaveHint-" + javaClass.simpleName)
    }

    /**
     * Only request code 10001 is passed on: each fragment found by its tag receives the result,
     * and tags with no fragment are skipped by the safe calls.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        isStopped = false
        if (requestCode == 10001) {
            var fragment = supportFragmentManager.findFragmentByTag(NewPremiumDlgFragment.TAG) as NewPremiumDlgFragment?
            val stickerViewFragment = supportFragmentManager.findFragmentByTag("StickerView") as StickerViewFragment?
            val filterDialog = supportFragmentManager.findFragmentByTag("filterGroupDetailDialog") as FilterGroupDetailDialog?
            val bgFragment = supportFragmentManager.findFragmentByTag(FragmentBgList.TAG) as FragmentBgList?
            val postDialog = supportFragmentManager.findFragmentByTag("PostGroupDetaildialog") as PostGroupDetaildialog?

            postDialog?.onActivityResult(requestCode, resultCode, data)
            bgFragment?.onActivityResult(requestCode, resultCode, data)
            stickerViewFragment?.onActivityResult(requestCode, resultCode, data)
            filterDialog?.onActivityResult(requestCode, resultCode, data)

            if (fragment != null)
                fragment?.onActivityResult(requestCode, resultCode, data)
            else
                super.onActivityResult(requestCode, resultCode, data)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isStopped = false
    }

    /**
     * Hides the logo container when the current layout has one; the safe cast leaves other layouts
     * untouched.
     */
    fun hideLogo() {
        var relativeLayout = findViewById<View>(R.id.logo_layout) as? RelativeLayout
        if (relativeLayout != null)
            relativeLayout!!.visibility = View.GONE
    }

    override fun onPause() {
        // Cleared here and set again in the next onResume.
        AppState.isForeground = false
        super.onPause()
        isResumed = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Marks the activity stopped as soon as its state is saved, ahead of onStop; fragment
        // transactions committed after this point throw IllegalStateException.
        isStopped = true
        super.onSaveInstanceState(outState)
    }

    /**
     * Same as showPremiumDialog with no listener and isCheckSubs left at its default of true.
     */
    fun openPremiumDialog(type: Byte, subType: Byte, materialId: String) {
        showPremiumDialog(type, subType, materialId, null)
    }

    fun isStopped(): Boolean {
        return isStopped
    }

    /**
     * JvmOverloads gives Java callers a four-argument form that uses isCheckSubs = true; the work
     * is delegated to PremiumDialogHelper with this activity's fragment manager.
     */
    @JvmOverloads
    fun showPremiumDialog(type: Byte, subType: Byte, materialId: String, listener: PremiumDialogHelper.PremiumDialogListener?, isCheckSubs: Boolean = true): Boolean {
        return PremiumDialogHelper.showPremiumDialog(type, subType, materialId, listener, isCheckSubs, supportFragmentManager)
    }

    /**
     * Starts at true and sets false if the user is premium, Play services are unavailable, or
     * AdUtils asks to hide ads; ads stay on only when all three checks pass.
     */
    open fun updateAdsState() {
        adsEnabled = true
        if (IabUtils.isPremiumUser())
            adsEnabled = false
        else if (!isGooglePlayAvailable)
            adsEnabled = false
        else if (AdUtils.shouldHideAds())
            adsEnabled = false
    }

    /**
     * Any exception from the availability check counts as unavailable, so updateAdsState turns ads
     * off instead of crashing.
     */
    protected val isGooglePlayAvailable: Boolean
        get() {
            try {
                return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
            } catch (ex: Exception) {
                return false
            }

        }

    /**
     * Returns early for a null class or an empty simple name, such as an anonymous class, whose
     * simpleName is empty.
     */
    protected fun logScreenView(clazz: Class<*>?) {
        if (clazz == null || TextUtils.isEmpty(clazz!!.getSimpleName())) {
            return
        }
        val className = clazz!!.getSimpleName()
        val activity = activityRef!!.get()
        if (activity != null && !activity!!.isFinishing()) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                if (firebaseAnalytics != null) {
                    // Every screen except MainPage has the current edit mode's suffix appended to
                    // its event name; MainPage is logged under its bare class name.
                    if (mainPageTag != className)
                        firebaseAnalytics!!.logEvent(className + EditorConfig.getModeSuffix(EditorConfig.editMode), null)
                    else
                        firebaseAnalytics!!.logEvent(className, null)
                }
            }
        }
    }

    fun getAd(posId: String): InstanceHolder? {
        if (!adsEnabled) {
            return null
        }
        return null
    }

    /**
     * Stateless object, so one instance serves every onResume; completion is signalled only after
     * the preference write returns.
     */
    private object PrefInitializer : CompletableOnSubscribe {
        override fun subscribe(emitter: CompletableEmitter) {
            var prefs = GlobalPrefManager.getInstance()
            prefs.setLikeNotificationCount(1)
            emitter.onComplete()
        }
    }

    /**
     * A getter rather than a stored value, so it reads the scope below only when called, after
     * initialization has finished.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * MainScope combines a SupervisorJob with Dispatchers.Main, so a failed child coroutine does
     * not cancel its siblings.
     */
    private val scope = MainScope()

}
