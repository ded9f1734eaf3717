/*
 * Startup for an app that runs in several processes. attachBaseContext installs multidex, reads
 * the current process name, hands it to ProcessCheck, and on Android P and later gives WebView a
 * per-process data directory suffix. onCreate runs shared setup: a resource check, config,
 * consent-gated Firebase and Crashlytics keys, library client proxies and a global Rx error
 * handler. After a guard check it branches on the kind of process: the main process registers
 * activity callbacks and consent-gated extras, the video edit process registers callbacks and
 * Firebase, and the monitor process only records a step. A static, lock-guarded string collects
 * short step codes, so the order of the init stages reached can be read back through getInitFlow.
 */
package com.bravonex.app.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.StrictMode;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.FirebasePerformance;
import com.bravonex.app.cloud.CloudClientProxyImplement;
import com.bravonex.app.filter.ImageClientProxyImplement;
import com.bravonex.app.release.ImageContainer;
import com.bravonex.app.video.VideoClientProxyImplement;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.ProcessCheck;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Crypto;
import com.bravonex.baselib.config.DeviceInfo;
import com.bravonex.baselib.cloudconfig.CloudConfigDelegate;
import com.bravonex.baselib.release.GdprCheckUtils;
import com.bravonex.imagelib.ImageLibPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.SocketException;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

public class CollageApplication extends Application implements AppConfig.AppListener {

    /**
     * Guards initFlow, which may be appended to from more than one thread.
     */
    private static final Object LOCK = new Object();
    /**
     * Codes are joined in call order, so "a1" then "a2" gives "a1a2"; a missing code shows where
     * startup stopped.
     */
    private static String initFlow = "";

    // fix webview data directory conflict
    private String webProcessName = "";
    /**
     * Set in attachBaseContext, which runs before onCreate, where ProcessCheck and the log rely on
     * it.
     */
    private String processName;

    private TheApplication theApplication;

    @Override
    protected void attachBaseContext(Context base) {
        appendInitFlow("a1");

        super.attachBaseContext(base);

        // fix error for multi-dex apps Pre Lollipop
        MultiDex.install(this);
        // The name must be known before the ProcessCheck queries made in onCreate.
        processName = readProcessName();
        ProcessCheck.init(processName);

        // fix webview data directory conflict
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String webProcessName = Application.getProcessName();
            // Android P and later reject one WebView data directory shared by several processes of
            // an app, so each process gets its own suffix.
            WebView.setDataDirectorySuffix(webProcessName);
            this.webProcessName = webProcessName;
        }
        appendInitFlow("a2");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A restart process returns here and skips all setup below.
        if (ProcessCheck.isRestartProcess()) {
            return;
        }

        // Kills the process at once if no Resources are available.
        checkResourcesAvailable();

        AppConfig.init(this);

        appendInitFlow("c1");
        TheApplication.init(this);
        appendInitFlow("c2");

        GdprCheckUtils.init(this);
        // Firebase init and crash-report keys happen only after consent; without consent neither
        // runs at this point.
        if (GdprCheckUtils.isConsented()) {
            initFirebase();
            reportCrashlyticsInfo();
        }

        theApplication = TheApplication.getInstance();
        CrashReporter.logMessage(
                "PhotoGridApplication : webview workaround process name = "
                        + webProcessName
                        + ", mProcName = "
                        + processName
                        + ", model : "
                        + Build.MODEL);

        // Library proxies and the Rx handler are set before the guard below, so they exist even in
        // processes that stop there.
        initLibraries();
        initRxErrorHandler();

        if (com.process.guard.ProcessGuard.shouldSkipInit(this)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        CrashReporter.logMessage("PhotoGridApplication : DbPath.init()");
        // Uses the same fixed database name in every process that gets past the guard.
        com.bravonex.app.db.DbPath.init(this.getApplicationContext(), "gallevio");

        // Runs on every start in each process that reaches it; creating a channel whose id already
        // exists does not change its sound or importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "Normal",
                            "Normal",
                            NotificationManager.IMPORTANCE_DEFAULT);
            Uri notificationUri = com.bravonex.cloudlib.push.PushNotificationHelper.getSoundUri(this);
            // With no sound URI, the channel keeps the system default sound.
            if (notificationUri != null) {
                channel.setSound(
                        notificationUri,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build());
            }
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // Asynchronous; the id is stored later from an io thread.
        fetchAdvertisingId();

        // ProcessCheck decides the branch; a process that matches none gets only the shared setup
        // above.
        if (ProcessCheck.isMainProcess()) {
            initLifecycleCallbacks();
            initOptionalServices();
        } else if (ProcessCheck.isVideoEditProcess()) {
            initLifecycleCallbacks();
            if (GdprCheckUtils.isConsented()) {
                initFirebase();
            }
        } else if (ProcessCheck.isMonitorProcess()) {
            logInitialized();
        }
    }

    private void initOptionalServices() {
        if (GdprCheckUtils.isConsented()) {
            logAnalyticsInit();
            registerAppLifecycle();
            LayoutResourcesViewModel.instance.loadLayouts(this);
        }
        // "h" is appended whether or not consent allowed the extras.
        appendInitFlow("h");
    }

    private void logInitialized() {
        appendInitFlow("i");
    }

    /**
     * Attaches user id, process, installer, signature and SIM country code to crash reports so
     * they can be grouped by these values.
     */
    private void reportCrashlyticsInfo() {
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled(true);
            crashlytics.setCustomKey("git_sha", "47dfe8c51a");
            String aid = GdprCheckUtils.getAid();
            crashlytics.setUserId(aid);
            crashlytics.setCustomKey("aid", aid);
            crashlytics.setCustomKey("process", ProcessCheck.getProcessName());
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            // A null or empty installer name, which the package manager returns when the installer
            // is unknown, is stored as "unknown".
            crashlytics.setCustomKey("installer", TextUtils.isEmpty(installer) ? "unknown" : installer);
            crashlytics.setCustomKey("signature", Crypto.getSignature(this));
            crashlytics.setCustomKey("mcc", DeviceInfo.getSimOperatorMcc(this));

            CrashReporter.logMessage(
                    "PhotoGridApplication onCreate, aid :"
                            + aid
                            + " , processName : "
                            + ProcessCheck.getProcessName()
                            + " , installer : "
                            + installer);
            appendInitFlow("b");
        } catch (UnsatisfiedLinkError | ExceptionInInitializerError | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void logAnalyticsInit() {
        CrashReporter.logMessage("PhotoGridApplication initAnalytic");
    }

    private void initLifecycleCallbacks() {
        CrashReporter.logMessage("PhotoGridApplication initLifeCycleCallbacks");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            // Reflection failures are ignored, so the cleanup is best effort.
                            try {
                                clearActivityManagerContext(activity);
                            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                            }
                        }

                        @Override
                        public void onActivityPaused(Activity activity) {
                        }

                        @Override
                        public void onActivityResumed(Activity activity) {
                        }

                        @Override
                        public void onActivitySaveInstanceState(
                                Activity activity, Bundle outState) {
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {
                        }

                        @Override
                        public void onActivityStopped(Activity activity) {
                        }
                    });
        }
    }

    private void initLibraries() {
        try {
            // Touching the singleton forces its construction here; a VerifyError is printed and
            // startup goes on.
            ImageContainer.getInstance();
        } catch (VerifyError error) {
            error.printStackTrace();
        }
        CloudConfigDelegate.instance.setDelegate(new CommonLibraryImpl());
        ImageLibPaths.FilterAnalytics.setClientProxy(new ImageClientProxyImplement());
        com.bravonex.cloudlib.CloudLib.instance.setClientProxy(new CloudClientProxyImplement());
        // Must come after setClientProxy, since it is called on the proxy set just before.
        com.bravonex.cloudlib.CloudLib.instance.getClientProxy().loadConfig(this);
        com.bravonex.videolib.VideoLib.instance.setClientProxy(new VideoClientProxyImplement());

        appendInitFlow("d");
        CrashReporter.logMessage("PhotoGridApplication : d");
    }

    private void initFirebase() {
        try {
            // initialize
            FirebaseApp.initializeApp(this);
            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        } catch (Exception | LinkageError e) {
            // Do not kill the app on init failure
        }
    }

    @Override
    public void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        CrashReporter.logMessage("onTrimMemory - " + level);
        // Passes the trim level on so Glide can shrink its memory caches.
        Glide.get(this).onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        CrashReporter.logMessage("onLowMemory");
        Glide.get(this).onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated environments, so this does not run on real
        // devices.
        TheApplication.terminate();
    }

    /**
     * Reads the first line of /proc/self/cmdline, the process name padded with NUL bytes; trim
     * strips those, since it removes every char up to the space. It falls back to the
     * application's process name when the file is missing, unreadable or empty.
     */
    public String readProcessName() {
        File cmdline = new File("/proc/self/cmdline");
        if (cmdline.exists() && !cmdline.isDirectory()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmdline)));
                String process = reader.readLine();
                if (!TextUtils.isEmpty(process)) {
                    return process.trim();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return getApplicationInfo().processName;
    }

    /**
     * Appends under the lock so concurrent calls do not lose codes.
     */
    public static void appendInitFlow(String key) {
        synchronized (LOCK) {
            initFlow += key;
        }
    }

    public static String getInitFlow() {
        synchronized (LOCK) {
            return initFlow;
        }
    }

    /**
     * Looks up a field named mContext declared on the runtime ActivityManager class. Only when
     * that field is static and currently holds the destroyed activity is it set to null, so a
     * static reference does not keep the activity alive. If the field is absent this throws, and
     * the caller ignores it.
     */
    private void clearActivityManagerContext(Activity activity)
            throws NoSuchFieldException, IllegalAccessException {
        Field contextField;
        ActivityManager activityManager =
                (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        Class<? extends ActivityManager> clazz = activityManager.getClass();
        contextField = clazz.getDeclaredField("mContext");
        int modifiers = contextField.getModifiers();
        // OR-ing in STATIC leaves the value unchanged only when the STATIC bit is already set.
        if ((modifiers | Modifier.STATIC) == modifiers) {
            contextField.setAccessible(true);
            if (contextField.get(null) == activity) {
                contextField.set(null, null);
            }
        }
    }

    private void checkResourcesAvailable() {
        Resources resources = getResources();
        if (resources == null) {
            Process.killProcess(Process.myPid());
        }
    }

    private void fetchAdvertisingId() {
        // The advertising id lookup blocks, so it runs on the io scheduler.
        Observable.fromCallable(
                new Callable<AdvertisingIdClient.Info>() {
                    @Override
                    public AdvertisingIdClient.Info call() throws Exception {
                        AdvertisingIdClient.Info adInfo = null;
                        try {
                            adInfo =
                                    AdvertisingIdClient.getAdvertisingIdInfo(
                                            CollageApplication.this);
                        } catch (IOException | IllegalStateException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NoClassDefFoundError e) {
                            // Lookup failures are reported, and the callable then returns null.
                            CrashReporter.reportException(e);
                        }
                        return adInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        new Observer<Object>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(Object value) {
                                applyInfo((AdvertisingIdClient.Info) value);
                            }

                            public void applyInfo(AdvertisingIdClient.Info adInfo) {
                                if (adInfo != null) {
                                    String gaid = adInfo.getId();
                                    // When limited ad tracking is on, the string "limited" is
                                    // stored in place of the id.
                                    if (!adInfo.isLimitAdTrackingEnabled()) {
                                        TheApplication.getInstance().setGaid(gaid);
                                    } else {
                                        TheApplication.getInstance().setGaid("limited");
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                CrashReporter.reportException(e);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
    }

    // Watch app life
    private void registerAppLifecycle() {
        try {
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
        } catch (Throwable e) {
            CrashReporter.reportException(e);
        }
    }

    private void initRxErrorHandler() {
        // Global handler for Rx errors that no subscriber can receive; without one, RxJava 2
        // passes them to the thread and crashes.
        RxJavaPlugins.setErrorHandler(
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }

                    public void handleError(Throwable e) throws Exception {
                        if (e instanceof UndeliverableException) {
                            // Unwraps an UndeliverableException so the real cause is classified
                            // below.
                            e = e.getCause();
                        }
                        // I/O, socket and interruption errors are reported and then swallowed.
                        if (e instanceof IOException || e instanceof SocketException) {
                            CrashReporter.reportException(e);
                            return;
                        }
                        if (e instanceof InterruptedException) {
                            CrashReporter.reportException(e);
                            return;
                        }
                        // These errors are handed to the thread's uncaught-exception handler, the
                        // same path a thrown exception takes.
                        if (e instanceof NullPointerException || e instanceof IllegalArgumentException) {
                            Thread.currentThread()
                                    .getUncaughtExceptionHandler()
                                    .uncaughtException(Thread.currentThread(), e);
                            return;
                        }
                        if (e instanceof IllegalStateException) {
                            Thread.currentThread()
                                    .getUncaughtExceptionHandler()
                                    .uncaughtException(Thread.currentThread(), e);
                            return;
                        }
                        // Any other error is reported and swallowed.
                        CrashReporter.reportException(e);
                    }
                });
    }

    @Override
    public String getAppId() {
        return "com.app.collage.maker2021";
    }

    /**
     * Tracks the whole process: ProcessLifecycleOwner sends ON_START when the first activity
     * starts and ON_STOP a short delay after the last one stops.
     */
    public static class AppLifecycleListener implements LifecycleObserver {
        private boolean isForeground, pausedInBackground;

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            isForeground = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onMoveToBackground() {
            isForeground = false;
            // True when the app leaves the foreground while EditorConfig reports no processing.
            pausedInBackground = !EditorConfig.isProcessing();
        }
    }
}
