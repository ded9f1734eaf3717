package com.bravonex.app.gdpr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.bravonex.app.AppStart;
import com.bravonex.app.MainPageActivity;
import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.release.GdprCheckUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where GDPR applies (an EU SIM, whatever the locale) the terms must be accepted: first the footer
 * dialog asks, and a user who accepted an older version of the terms gets the update dialog. The
 * main page asks before it opens what the launch asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprRulesTest {

    @Test
    public void euSimNeedsTheTermsAndAnOlderAcceptanceGetsTheUpdateDialog() {
        Context context = RuntimeEnvironment.getApplication();
        GdprCheckUtils.init(context);
        assertTrue(GdprCheckUtils.isGdprPassed(context));

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        assertTrue(GdprCheckUtils.isGdprRequired());
        assertFalse(GdprCheckUtils.isConsented());
        assertTrue(GdprDialogProvider.Companion.createDialog(context) instanceof FooterGdprTermsUpdateDialog);

        GdprCheckUtils.setTermsAccepted(true);
        assertTrue(GdprCheckUtils.isConsented());

        context.getSharedPreferences("gdpr_check", Context.MODE_PRIVATE).edit().putInt("accepted_terms_version", 1).commit();
        assertFalse(GdprCheckUtils.isGdprPassed(context));
        assertTrue(GdprDialogProvider.Companion.createDialog(context) instanceof GdprTermsUpdateDialog);

        // the main page shows it, and a tap outside it does not close it (accept, or back to restart)
        android.app.Dialog update = ((GdprTermsUpdateDialog) AppStart.mainPage().getSupportFragmentManager().findFragmentByTag("GdprTermsUpdateDialog")).getDialog();
        update.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
        update.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -50, -50, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(update.isShowing());
    }

    @Test
    public void theMainPageAsksForTheTermsBeforeTheLaunchsRequest() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        Intent shortcut = AppStart.launcherIntent().setAction(AppConfig.INSTANCE.getEditShortcut());
        MainPageActivity main = (MainPageActivity) AppStart.start(shortcut).get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("GdprTermsUpdateDialog") instanceof FooterGdprTermsUpdateDialog);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
