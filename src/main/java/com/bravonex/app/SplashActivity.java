/*
 * Launch screen that hands off to MainPageActivity about one second after it becomes visible.
 * onCreate records a first launch when the MainPage preferences lack a stored version key. Each
 * onResume makes an empty hop through the io and main schedulers, then starts the countdown, which
 * may also bump a counter kept in AppPrefs. onPause and onDestroy cancel a pending countdown, and
 * openMainPage forwards the launching intent's action, extras and data before finishing.
 */
package com.bravonex.app;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.subjects.CompletableSubject;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.launch.FirstLaunchTracker;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.release.GdprCheckUtils;

import java.util.concurrent.TimeUnit;

public final class SplashActivity extends AppCompatActivity {
    /**
     * Completed immediately in startCountdown. A CompletableSubject caches its completion, so the
     * delayed subscription made afterwards still fires.
     */
    private CompletableSubject timer;
    private Disposable timeoutSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs.getInstance().setStoreShowBottomBar(true);
        SharedPreferences mainPagePref = getSharedPreferences("MainPage", MODE_PRIVATE);
        //Check if the app is upgrade or first install / new install
        FirstLaunchTracker.getInstance().setFirstLaunch(!mainPagePref.contains("Main_Version"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Complete asynchronously, then start the countdown.
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onComplete() {
                startCountdown();
            }

            @Override
            public void onError(Throwable e) {
                // An error is reported and the countdown still starts, so a failed hop does not
                // leave the splash waiting.
                CrashReporter.reportException(e);
                startCountdown();
            }
        });
    }

    private void startCountdown() {
        // The hop from onResume is not cancelled; a splash left before it lands starts no countdown.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        timer = CompletableSubject.create();
        // The counter rises by one per countdown while GDPR checks are required and it is below 3.
        // For example, 2 becomes 3, and later countdowns leave it at 3.
        boolean shoudCheckPgPoint = GdprCheckUtils.isGdprRequired() && AppPrefs.getInstance().getMainPagePgPointRedeemCount() < 3;
        if (shoudCheckPgPoint) {
            int pgPointRedeemCount = AppPrefs.getInstance().getMainPagePgPointRedeemCount();
            ++pgPointRedeemCount;
            AppPrefs.getInstance().setMainPagePgPointRedeemCount(pgPointRedeemCount);
        }
        timer.onComplete();
        // The main page opens one second after the countdown starts; the subscription is kept so
        // onPause can cancel it if the splash goes out of sight first (onResume starts a new one).
        timeoutSubscription = timer.delay(1L, TimeUnit.SECONDS).subscribe(() -> {
            onCountdownFinished();
        });
    }

    private void onCountdownFinished() throws Exception {
        openMainPage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disposing stops the countdown from opening the main page while the user is away.
        if (timeoutSubscription != null && !timeoutSubscription.isDisposed()) {
            timeoutSubscription.dispose();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unlike onPause, this also clears the reference.
        if (timeoutSubscription != null && !timeoutSubscription.isDisposed()) {
            timeoutSubscription.dispose();
            timeoutSubscription = null;
        }
    }

    private void openMainPage() {
        Intent intent = getIntent();
        Intent toMain = new Intent();
        toMain.setClass(getApplicationContext(), MainPageActivity.class);
        // Keeps the launching intent's action, or ACTION_MAIN when there is no intent, so the main
        // page sees how the app was started.
        toMain.setAction(intent != null ? getIntent().getAction() : Intent.ACTION_MAIN);
        toMain.putExtras(intent);
        toMain.setData(intent != null ? getIntent().getData() : null);
        // Zero for both animation resources, so the switch is not animated.
        overridePendingTransition(0, 0);
        startActivity(toMain);
        // Finishing removes the splash from the back stack, so pressing back on the main page does
        // not return here.
        finish();
    }
}
