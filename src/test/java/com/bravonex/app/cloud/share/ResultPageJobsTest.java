package com.bravonex.app.cloud.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.MainPageActivity;
import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.PreviewLightBoxActivity;
import com.bravonex.app.cloud.share.newshare.ResultPageActivity;
import com.bravonex.app.cloud.share.newshare.ShareInfo;
import com.bravonex.app.common.CommonLibraryImpl;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.home.ScoringGuideFragment;
import com.bravonex.app.release.EditorActivity;
import com.bravonex.app.release.EditorJobsTest;
import com.bravonex.app.release.ImageEditorActivity;
import com.bravonex.app.release.PhotoSelectorActivity;
import com.bravonex.app.release.PhotoSelectorWithLayoutActivity;
import com.bravonex.app.release.SettingActivity;
import com.bravonex.app.release.TestMediaStore;
import com.bravonex.app.release.VideoGridJobTest;
import com.bravonex.baselib.cloudconfig.CloudConfigDelegate;
import com.bravonex.baselib.cloudconfig.CloudConfigProvider;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.cloudlib.sns.videolist.widget.TextureVideoView;
import com.bravonex.stub.server.AppServer;
import com.bravonex.testing.StandIn;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResultPageJobsTest {

    /** The editor's save, returning the intent of the result page it opens. */
    public static Intent save(EditorActivity editor) {
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        editor.findViewById(R.id.editor_save).performClick();
        StandIn.await(() -> !editor.isProcessing());
        return shadowOf(editor).getNextStartedActivity();
    }

    /** From the app's start through the editor's save: the result page, its preview card loaded. */
    public static ResultPageActivity openResultPage(Intent intent) {
        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, intent).setup().get();
        ImageView preview = page.findViewById(R.id.preview_image);
        StandIn.await(() -> preview.getDrawable() != null);
        return page;
    }

    static ResultPageActivity openResultPage() throws Exception {
        return openResultPage(save(EditorJobsTest.openEditor()));
    }

    /**
     * The editor's save opens the result page, whose preview card shows the saved collage; its
     * try-again closes the page, and the editor hands the main page the grid's try-again extras.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the card's picture has the saved pixels
    public void savedCollageShowsOnTheResultPage() throws Exception {
        EditorActivity editor = EditorJobsTest.openEditor();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.start_setting_png).performClick(); // save as PNG
        Intent intent = save(editor);
        assertEquals(ResultPageActivity.class.getName(), intent.getComponent().getClassName());
        File saved = new File(ShareInfo.fromIntent(intent).getPath());
        assertTrue(saved.getName().endsWith(".png"));
        assertEquals("PNG", new String(Files.readAllBytes(saved.toPath()), 1, 3, StandardCharsets.US_ASCII));
        settings.findViewById(R.id.start_setting_png).performClick();
        ResultPageActivity page = openResultPage(intent);
        android.graphics.drawable.Drawable shown = ((ImageView) page.findViewById(R.id.preview_image)).getDrawable(); // the collage saved, not another picture
        if (shown instanceof android.graphics.drawable.TransitionDrawable) shown = ((android.graphics.drawable.TransitionDrawable) shown).getDrawable(1); // the cross-fade's end
        android.graphics.Bitmap card = ((BitmapDrawable) shown).getBitmap(), file = android.graphics.BitmapFactory.decodeFile(saved.getPath());
        assertEquals(Integer.toHexString(file.getPixel(file.getWidth() / 4, file.getHeight() / 2)), Integer.toHexString(card.getPixel(card.getWidth() / 4, card.getHeight() / 2))); // the left photo's blue

        page.findViewById(R.id.try_again_btn).performClick();
        assertTrue(page.isFinishing());
        shadowOf(editor).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        Intent main = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainPageActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, main.getByteExtra("try_again_fun", (byte) 0));
        assertTrue(editor.isFinishing());

        EditorActivity cancelled = EditorJobsTest.openEditor();
        int files = saved.getParentFile().list().length;
        int broadcasts = shadowOf(cancelled.getApplication()).getBroadcastIntents().size();
        synchronized (com.bravonex.app.release.BitmapLoader.class) { // the render waits at BitmapLoader.getInstance
            cancelled.findViewById(R.id.editor_save).performClick();
            cancelled.findViewById(R.id.cancel_btn).performClick(); // the waiting page's Cancel, before the build ends
        }
        StandIn.await(() -> !cancelled.getPhotoView().lock); // the render ended: it unlocks the canvas last
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no file from the cancelled save", files, saved.getParentFile().list().length);
        assertTrue(shadowOf(cancelled.getApplication()).getBroadcastIntents().stream().skip(broadcasts)
                .noneMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))); // nothing to the gallery

        EditorActivity left = EditorJobsTest.openEditor();
        synchronized (com.bravonex.app.release.BitmapLoader.class) {
            left.findViewById(R.id.editor_save).performClick();
            left.onBackPressed(); // Back while the waiting page shows: its Cancel, the editor kept
        }
        StandIn.await(() -> !left.getPhotoView().lock);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(left.isFinishing());
        assertEquals("no file from the save Back cancelled", files, saved.getParentFile().list().length);
        assertNull("no result page", shadowOf(left).getNextStartedActivity());
        View waiting = (View) left.findViewById(R.id.cancel_btn).getParent();
        StandIn.await(() -> !left.isProcessing());
        left.notifyPhotoChanged(); // a load shows the waiting page too: Back is its Cancel, the collage kept
        assertEquals(View.VISIBLE, waiting.getVisibility());
        left.onBackPressed();
        assertFalse(left.isFinishing());
        assertEquals(View.GONE, waiting.getVisibility());
        StandIn.await(() -> !left.isProcessing()); // the load ends before the editor goes
        EditorJobsTest.screen.pause().stop().destroy();

        EditorActivity turning = EditorJobsTest.openEditor();
        synchronized (com.bravonex.app.release.BitmapLoader.class) {
            turning.findViewById(R.id.editor_save).performClick();
            EditorJobsTest.screen.recreate(); // the phone turned while the collage renders: the rebuilt editor takes the save
        }
        while (turning.getPhotoView().lock) Thread.sleep(20); // rendered, its result not yet handled
        EditorActivity turned = EditorJobsTest.screen.recreate().get(); // turned again then
        StandIn.await(() -> shadowOf(turned).peekNextStartedActivity() != null);
        assertEquals(ResultPageActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
        assertEquals("one file from the save the turns came during", files + 1, saved.getParentFile().list().length);
        assertEquals(1, shadowOf(turned.getApplication()).getBroadcastIntents().stream().skip(broadcasts)
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).count()); // and it is in the gallery once

        File blocker = new File(saved.getParentFile(), "blocker"); // a file where the save folder goes: the save fails
        assertTrue(blocker.createNewFile());
        EditorActivity rebuilt;
        synchronized (com.bravonex.app.release.BitmapLoader.class) {
            turned.findViewById(R.id.editor_save).performClick();
            rebuilt = EditorJobsTest.screen.recreate().get(); // turned while the failing save renders
            android.preference.PreferenceManager.getDefaultSharedPreferences(rebuilt).edit().putString("SAVEPATH", blocker + "/sub").commit();
        }
        StandIn.await(() -> ShadowDialog.getLatestDialog() != null);
        android.content.Context owner = ShadowDialog.getLatestDialog().getContext();
        while (!(owner instanceof android.app.Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
        assertEquals("the failed save's dialog on the rebuilt editor", rebuilt, owner);
    }

    /** A batch's try-again opens the picker once: the preview card starts it, the editor only closes. */
    @Test
    public void batchTryAgainOpensThePickerOnce() throws Exception {
        TestMediaStore.install();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        for (int i = 0; i < 2; i++) {
            TestMediaStore.addImage(dir, "p" + i + ".png", 100 * (i + 1));
        }
        EditorActivity editor = EditorJobsTest.edit(EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.llMulti, PhotoSelectorWithLayoutActivity.class), 2));
        Intent intent = save(editor);
        ResultPageActivity page = openResultPage(intent);
        assertEquals(View.VISIBLE, page.findViewById(R.id.try_again_btn).getVisibility());
        EditorConfig.editMode = 20; // as a custom-shape layout picked in the picker's strip leaves it
        page.findViewById(R.id.try_again_btn).performClick();
        page.findViewById(R.id.try_again_btn).performClick(); // a double tap
        assertEquals(EditorConfig.MODE_SINGLE, EditorConfig.editMode); // the batch editor again
        assertEquals(PhotoSelectorActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertNull("one picker", shadowOf(page).getNextStartedActivity());
        shadowOf(editor).receiveResult(intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(editor.isFinishing());
    }

    /** A tap on the preview opens the light box, which shows the same image; back closes the page. */
    @Test
    public void previewOpensTheLightBox() throws Exception {
        ResultPageActivity page = openResultPage();
        ImageView preview = page.findViewById(R.id.preview_image);
        preview.performClick();
        Intent box = shadowOf(page).getNextStartedActivity();
        assertEquals(PreviewLightBoxActivity.class.getName(), box.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<PreviewLightBoxActivity> lightBox = Robolectric.buildActivity(PreviewLightBoxActivity.class, box).setup();
        PreviewLightBoxActivity light = lightBox.get();
        ImageView shown = (ImageView) ((ViewGroup) light.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(preview.getDrawable().getIntrinsicWidth(), shown.getDrawable().getIntrinsicWidth());
        // the saved image itself, not the preview's cross-fade (a copy of which starts unfaded)
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        light = lightBox.recreate().get(); // the screen turned: the rebuilt light box shows it still
        shown = (ImageView) ((ViewGroup) light.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(preview.getDrawable().getIntrinsicWidth(), shown.getDrawable().getIntrinsicWidth());

        // back (no entry) closes the page
        page.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    /**
     * An unpaid user's remove-ads button opens the premium dialog (the config's default: the one of
     * the store listing); the premium card shows on as many result pages a day as the served limit.
     */
    @Test
    public void removeAdsOpensThePremiumDialog() throws Exception {
        ResultPageActivity page = openResultPage();
        View removeAds = page.findViewById(R.id.resultpage_remove_ads_btn);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(page.getSupportFragmentManager().findFragmentByTag("GoToPGPlay"));

        StandIn.await(() -> RemoteConfigUtils.getPremiumDayLimit() == 3);
        ActivityController<ResultPageActivity> turned = Robolectric.buildActivity(ResultPageActivity.class, page.getIntent()).setup();
        StandIn.await(() -> ((ImageView) turned.get().findViewById(R.id.preview_image)).getDrawable() != null);
        assertEquals(3, ((RecyclerView) turned.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        turned.get().findViewById(R.id.resultpage_remove_ads_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < RemoteConfigUtils.getPremiumDayLimit(); i++) {
            turned.recreate(); // the phone turned: no show counted, the premium card stays
        }
        assertEquals(3, ((RecyclerView) turned.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertNotNull(turned.get().getSupportFragmentManager().findFragmentByTag("GoToPGPlay")); // the turns keep the dialog
        android.os.Bundle state = new android.os.Bundle(); // the page is reclaimed while away, then rebuilt from its saved state
        turned.pause().stop().saveInstanceState(state).destroy();
        ActivityController<ResultPageActivity> back = Robolectric.buildActivity(ResultPageActivity.class, page.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(back.get().getSupportFragmentManager().findFragmentByTag("GoToPGPlay")); // rebuilt without its text and listener
        int[] cards = new int[4];
        for (int i = 0; i < cards.length; i++) {
            ActivityController<ResultPageActivity> next = Robolectric.buildActivity(ResultPageActivity.class, page.getIntent()).setup();
            cards[i] = ((RecyclerView) next.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
            next.pause().stop().destroy();
        }
        assertEquals(cards[0] - 1, cards[3]);
    }

    /** The app's remote config, with the one switch named served as 1. */
    private static void serveSwitch(String key) {
        CloudConfigProvider config = new CommonLibraryImpl();
        CloudConfigDelegate.INSTANCE.setDelegate((CloudConfigProvider) Proxy.newProxyInstance(ResultPageJobsTest.class.getClassLoader(),
                new Class<?>[]{CloudConfigProvider.class}, (proxy, method, args) -> args != null
                        && key.equals(args[2]) ? Integer.valueOf(1) : method.invoke(config, args)));
    }

    /** With the served rate_premium switch, remove-ads opens the rating guide, which a turn of the phone closes without a crash. */
    @Test
    public void removeAdsOpensTheRatingGuideThatClosesOnATurn() throws Exception {
        serveSwitch("rate_premium");
        ActivityController<ResultPageActivity> page = Robolectric.buildActivity(ResultPageActivity.class, save(EditorJobsTest.openEditor())).setup();
        StandIn.await(() -> ((ImageView) page.get().findViewById(R.id.preview_image)).getDrawable() != null);
        page.get().findViewById(R.id.resultpage_remove_ads_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.fragment.app.Fragment guide = page.get().getSupportFragmentManager().findFragmentByTag("PremiumDlgFragment");
        assertTrue(guide instanceof ScoringGuideFragment);
        page.recreate(); // the phone turned
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.get().getSupportFragmentManager().findFragmentByTag("PremiumDlgFragment")); // its callback was the closed page's
    }

    /** A video's remove-ads pauses it under the premium dialog; Back on the dialog plays it again. */
    @Test
    public void videoPlaysAgainWhenThePremiumDialogIsCancelled() throws Exception {
        ResultPageActivity page = Robolectric.buildActivity(ResultPageActivity.class, VideoGridJobTest.saveVideo(VideoGridJobTest.openVideoGrid())).setup().get();
        Field playing = TextureVideoView.class.getDeclaredField("playWhenReady");
        playing.setAccessible(true);
        page.findViewById(R.id.resultpage_remove_ads_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) playing.get(page.findViewById(R.id.preview_video)));
        ((androidx.fragment.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("GoToPGPlay")).getDialog().cancel(); // Back
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) playing.get(page.findViewById(R.id.preview_video)));
    }

    /**
     * An installed app shows among the share targets and gets the image; "more" lists the apps
     * that take a share, and the one picked gets the image with the app's hashtag.
     */
    @Test
    public void shareTargetsSendTheImageToTheChosenApp() throws Exception {
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Share");
        for (ComponentName app : new ComponentName[]{whatsapp, notes}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(app, IntentFilter.create(Intent.ACTION_SEND, "image/*"));
        }
        ResultPageActivity page = openResultPage();
        ShareInfo saved = ShareInfo.fromIntent(page.getIntent());
        ViewGroup targets = page.findViewById(R.id.multi_item_view1);

        targets.getChildAt(0).performClick();
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(saved.getMimeType(), send.getType());
        assertEquals(Uri.fromFile(new File(saved.getPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));

        targets.getChildAt(targets.getChildCount() - 1).performClick();
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.rv_share_apps);
        apps.measure(0, 0);
        apps.layout(0, 0, 1000, 1000);
        assertEquals(2, apps.getChildCount());
        for (int i = 0; i < apps.getChildCount(); i++) {
            apps.getChildAt(i).performClick();
            send = shadowOf(page).getNextStartedActivity();
            if (notes.equals(send.getComponent())) {
                break;
            }
        }
        assertEquals(notes, send.getComponent());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved.getMimeType(), send.getType());
        assertEquals("#CollageMaker ", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With the remote config's share button, the preview card's button reports the share and
     * shares the saved video grid, with its hashtag, through FakeShareActivity; a photo saved after
     * it from the Edit card shares with no hashtag.
     */
    private static int editStatsReports() {
        try {
            int n = 0;
            for (JsonElement e : AppServer.requests("/v1/infoc")) {
                JsonElement table = e.getAsJsonObject().getAsJsonObject("params").get("table");
                n += table != null && table.getAsString().equals("EditStatsReport") ? 1 : 0;
            }
            return n;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shareButtonSharesThroughFakeShareActivity() throws Exception {
        serveSwitch("newresultpage_post_button");
        EditorActivity editor = VideoGridJobTest.openVideoGrid();
        ActivityController<ResultPageActivity> shown = Robolectric.buildActivity(ResultPageActivity.class, VideoGridJobTest.saveVideo(editor)).setup();
        ResultPageActivity page = shown.get();
        ShareInfo saved = ShareInfo.fromIntent(page.getIntent());
        // a video's card shows its file size and plays the video
        assertTrue(page.findViewById(R.id.tv_size_tag).isShown());
        Field playing = TextureVideoView.class.getDeclaredField("playWhenReady");
        playing.setAccessible(true);
        assertTrue((Boolean) playing.get(page.findViewById(R.id.preview_video)));
        int before = editStatsReports(); // the share's report goes out on a background executor
        page.findViewById(R.id.resultpage_remove_ads_btn).performClick();
        StandIn.await(() -> editStatsReports() > before);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(FakeShareActivity.class.getName(), share.getComponent().getClassName());

        FakeShareActivity fake = Robolectric.buildActivity(FakeShareActivity.class, share).setup().get();
        Intent send = shadowOf(fake).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(saved.getPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
        assertEquals("#VideoGrid ", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(fake.isFinishing());

        // the share reaches the reporter with the editor's state: page type 4 (grid), a
        // video (format 1) of the two clips, the page type standing for the unset tool source
        String data = StandIn.request("/v1/infoc", "table", "EditStatsReport")
                .getAsJsonObject("params").get("data").getAsString();
        assertTrue(data, data.startsWith("pagetype=4&format=1&") && data.contains("&act=36&"));
        assertTrue(data, data.contains("&video_nb=2&photo_nb=0&"));
        assertTrue(data, data.contains("&tool_source=4&"));

        // try again opens the grid's picker from the main page
        page.findViewById(R.id.try_again_btn).performClick();
        MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class, shadowOf(page).getResultIntent()).setup().get();
        assertEquals(PhotoSelectorWithLayoutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shown.pause().stop().destroy(); // the page closed

        // then a photo of the Edit card, saved in the single-photo editor, shares with no video grid tag
        TestMediaStore.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM"), "p.png", 300);
        PhotoSelectorActivity picker = EditorJobsTest.pick(EditorJobsTest.openPicker(R.id.cvEdit, PhotoSelectorActivity.class), 1);
        ImageEditorActivity photo = Robolectric.buildActivity(ImageEditorActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        photo.findViewById(R.id.apply_btn).performClick();
        long opened = System.currentTimeMillis();
        page = openResultPage(shadowOf(photo).getNextStartedActivity());
        int sent = editStatsReports();
        page.findViewById(R.id.resultpage_remove_ads_btn).performClick();
        StandIn.await(() -> editStatsReports() > sent);
        // its report's session is this page's, not the closed video page's
        data = StandIn.request("/v1/infoc", "table", "EditStatsReport").getAsJsonObject("params").get("data").getAsString();
        assertTrue(data, data.contains("&interstitial=2&"));
        long stay = Long.parseLong(data.replaceAll(".*&staytime=(\\d+)&.*", "$1"));
        assertTrue(data, stay * 1000 <= System.currentTimeMillis() - opened);
        fake = Robolectric.buildActivity(FakeShareActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        send = shadowOf(fake).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType()); // the photo
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
