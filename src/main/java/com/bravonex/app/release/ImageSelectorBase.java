package com.bravonex.app.release;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.release.imageselector.ImageSelectorCardFragment;
import com.bravonex.app.release.imageselector.ImageSelectorPagerAdapter;
import com.bravonex.baselib.permission.PermissionUtil;
import com.bravonex.baselib.permission.StoragePermissionActivity;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.cloudlib.google.SearchPhotoFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The photo picker: lists the device's photos and videos (from MediaStore) by folder in tabs, lets
 * the user pick up to the limit ImageContainer holds (the same photo may be picked more than
 * once), previews, removes, and hands the picked paths to the editor through ImageContainer. The
 * edit mode is the one EditorConfig holds, as the screen that opened the picker set it, or, for a
 * store filter pack's Use, the edit card's single-photo one, set here.
 */
public abstract class ImageSelectorBase extends AppCompatActivity
        implements ImageSelectorCardFragment.CardListener, SlidingMenuAdapter.OnItemClickListener {

    /** Which media the picker lists; callers pass it as the "item_selection_mode" extra. */
    public enum SelectMode {
        SELECT_FOR_ALL_ITEMS,
        SELECT_FOR_IMAGE_ITEMS,
        SELECT_FOR_VIDEO_ITEMS
    }

    public static final String EXTRA_SELECT_MODE = "item_selection_mode";
    /** The folders the user added through ChooseFolderActivity, one path a line. */
    static final String PREF_MY_FOLDERS = "image_selector_my_folders";
    static final String TAG_PREVIEW = "image_selector_preview";
    static final String TAG_PANEL = "image_selector_panel";
    /** The storage permission screen, which the gallery needs. */
    static final int REQUEST_STORAGE = 12;

    protected SelectMode selectMode = SelectMode.SELECT_FOR_ALL_ITEMS;
    /** Every listed medium by folder, most recent folder first. */
    protected final LinkedHashMap<String, ArrayList<AbstractItemHolder.ItemData>> folders = new LinkedHashMap<>();
    /** The media of the folder shown. */
    protected ArrayList<AbstractItemHolder.ItemData> mediaList = new ArrayList<>();
    protected String currentFolder;
    /** The picks, in order. */
    protected final ArrayList<ImageParams> selectedImages = new ArrayList<>();

    protected ViewPager viewPager;
    protected ImageSelectorPagerAdapter pagerAdapter;
    private RecyclerView folderMenu;
    private SlidingMenuAdapter menuAdapter;
    private TextView folderTitle;
    private TextView countView;
    private LinearLayout selectedStrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable mode = getIntent().getSerializableExtra(EXTRA_SELECT_MODE);
        if (mode instanceof SelectMode) {
            selectMode = (SelectMode) mode;
        }
        if (getIntent().getBooleanExtra("from_filter_store", false)) { // as the edit card's: one photo, for the single-photo editor and its filters
            EditorConfig.editMode = EditorConfig.MODE_SINGLE;
            ImageContainer.getInstance().setBatchProcessingMode(false);
            ImageContainer.getInstance().resetImageCount();
        }
        setContentView(R.layout.picker_activity_selector);
        viewPager = findViewById(R.id.picker_pager);
        folderMenu = findViewById(R.id.picker_folder_menu);
        folderMenu.setLayoutManager(new LinearLayoutManager(this));
        folderTitle = findViewById(R.id.picker_folder_title);
        countView = findViewById(R.id.picker_count);
        selectedStrip = findViewById(R.id.picker_selected_strip);
        folderTitle.setOnClickListener(v -> folderMenu.setVisibility(
                folderMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        findViewById(R.id.picker_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.picker_next).setOnClickListener(v -> tryAcceptSelection(true));

        // The cards are made anew below with their tabs and listener: the pager keeps no state of
        // its own, and the ones the system restored without them go, as do a restored preview and
        // Unsplash search panel (they lack their media list and search continuation).
        viewPager.setSaveEnabled(false);
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        for (Fragment card : getSupportFragmentManager().getFragments()) {
            if (card instanceof ImageSelectorCardFragment || card instanceof NewImageSelectorImagePreview || card instanceof UnSplashSearchFragment) {
                restored.remove(card);
            }
        }
        restored.commitNowAllowingStateLoss();
        pagerAdapter = new ImageSelectorPagerAdapter(this, getSupportFragmentManager());
        for (String tab : getTabs()) {
            ImageSelectorCardFragment fragment = createCard(tab);
            Bundle args = new Bundle();
            args.putString(ImageSelectorCardFragment.Companion.getLayoutStyleKey(), getLayoutStyleName());
            fragment.setArguments(args);
            fragment.setTab(tab);
            fragment.setListener(this);
            pagerAdapter.addFragment(fragment);
        }
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Thumbnails load only for the tab shown, so the new tab is bound again.
                refreshCard(pagerAdapter.getFragments().get(position));
            }
        });
        int tab = savedInstanceState != null ? savedInstanceState.getInt("tab") : getIntent().getIntExtra("tab", 0); // after a turn, the tab shown before
        if (tab > 0 && tab < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(tab, false);
        }
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("picked_paths") != null) {
            for (String path : savedInstanceState.getStringArrayList("picked_paths")) { // the picks before the screen turned, in order
                ImageParams image = new ImageParams(path);
                image.path = path;
                selectedImages.add(image);
            }
        }
        if (savedInstanceState != null) {
            currentFolder = savedInstanceState.getString("folder"); // the folder shown before the screen turned
        }
        if (PermissionUtil.hasStoragePermission(this)) {
            refreshItems();
        } else if (savedInstanceState == null || !savedInstanceState.getBoolean("asking_storage")) { // a picker rebuilt under the permission screen gets its result
            StoragePermissionActivity.start(this, REQUEST_STORAGE); // its result 10 grants, any other refuses
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("asking_storage", !PermissionUtil.hasStoragePermission(this)); // the permission screen is over the picker
        ArrayList<String> picked = new ArrayList<>();
        for (ImageParams image : selectedImages) {
            picked.add(image.path);
        }
        outState.putStringArrayList("picked_paths", picked);
        outState.putString("folder", currentFolder);
        outState.putInt("tab", viewPager.getCurrentItem());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_STORAGE) {
            if (resultCode == 10) {
                refreshItems();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (PermissionUtil.hasStoragePermission(this)) { // media deleted or taken while the picker was away
            boolean gone = false;
            for (int i = selectedImages.size() - 1; i >= 0; i--) {
                if (!new File(selectedImages.get(i).path).isFile()) {
                    selectedImages.remove(i);
                    gone = true;
                }
            }
            refreshItems(); // shows the folder again, with the count and the strip of the picks left
            if (gone) {
                onSelectionChanged(); // and what else follows the picks, as the layout strip for their count
            }
        }
    }

    /** The tabs of the pager, from the select mode. */
    protected List<String> getTabs() {
        List<String> tabs = new ArrayList<>();
        if (selectMode == SelectMode.SELECT_FOR_ALL_ITEMS) {
            tabs.add("tab_all");
        }
        if (selectMode != SelectMode.SELECT_FOR_VIDEO_ITEMS) {
            tabs.add("tab_image");
        }
        if (selectMode != SelectMode.SELECT_FOR_IMAGE_ITEMS) {
            tabs.add("tab_video");
        }
        return tabs;
    }

    protected ImageSelectorCardFragment createCard(String tab) {
        return new ImageSelectorCardFragment();
    }

    /** The layout style name the cards read: "ImageSelector" or "ImageSelectorWithLayout". */
    protected abstract String getLayoutStyleName();

    public String getCurrentTab() {
        if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
            return "tab_all";
        }
        return pagerAdapter.getFragments().get(viewPager.getCurrentItem()).getCurrentTab();
    }

    public SelectMode getSelectMode() {
        return selectMode;
    }

    /** The picks so far. */
    public List<ImageParams> getItems() {
        return selectedImages;
    }

    /** How many media may be picked: the count ImageContainer holds for the edit mode. */
    public int getImageLimit() {
        int limit = ImageContainer.getInstance().getImageCount();
        return limit > 0 ? limit : ImageContainer.getInstance().resetImageCount();
    }

    // ------------------------------------------------------------------------------------------
    // Media and folders
    // ------------------------------------------------------------------------------------------

    /** Reads the media again (e.g. after a folder was added) and shows the folder shown before. */
    public void refreshItems() {
        folders.clear();
        List<AbstractItemHolder.ItemData> media = new ArrayList<>();
        if (selectMode != SelectMode.SELECT_FOR_VIDEO_ITEMS) {
            queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        }
        if (selectMode != SelectMode.SELECT_FOR_IMAGE_ITEMS) {
            queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, media);
        }
        Collections.sort(media, (a, b) -> Long.compare(parseLong(b.dateText), parseLong(a.dateText)));
        for (AbstractItemHolder.ItemData item : media) {
            String parent = new File(item.path).getParent();
            ArrayList<AbstractItemHolder.ItemData> list = folders.get(parent);
            if (list == null) {
                list = new ArrayList<>();
                folders.put(parent, list);
            }
            list.add(item);
        }
        String[] titles = folders.keySet().toArray(new String[0]);
        Integer[] counts = new Integer[titles.length];
        String[] thumbs = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            counts[i] = folders.get(titles[i]).size();
            thumbs[i] = folders.get(titles[i]).get(0).path;
        }
        menuAdapter = new SlidingMenuAdapter(this, titles, counts, thumbs, this);
        folderMenu.setAdapter(menuAdapter);
        String folder = currentFolder != null ? currentFolder : (titles.length > 0 ? titles[0] : null);
        showFolder(folder);
        if (getSupportFragmentManager().findFragmentByTag(TAG_PANEL) instanceof ImageSelectorFragmentMyFolder) {
            openMyFolders();
        }
    }

    private void queryMedia(Uri uri, List<AbstractItemHolder.ItemData> out) {
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                    continue;
                }
                AbstractItemHolder.ItemData item = new AbstractItemHolder.ItemData(path);
                item.dateText = cursor.getString(1);
                item.mimeType = cursor.getString(2);
                out.add(item);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The media of a folder: MediaStore's, or for a folder it does not list, the files in it. */
    protected ArrayList<AbstractItemHolder.ItemData> mediaOf(String folder) {
        ArrayList<AbstractItemHolder.ItemData> list = folders.get(folder);
        if (list != null) {
            return list;
        }
        list = new ArrayList<>();
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null) {
            for (File f : files) {
                boolean video = BitmapLoader.isVideo(f.getName());
                boolean image = f.getName().toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|webp|bmp)$");
                if (f.isFile() && ((video && selectMode != SelectMode.SELECT_FOR_IMAGE_ITEMS)
                        || (image && selectMode != SelectMode.SELECT_FOR_VIDEO_ITEMS))) {
                    AbstractItemHolder.ItemData item = new AbstractItemHolder.ItemData(f.getAbsolutePath());
                    item.dateText = String.valueOf(f.lastModified() / 1000);
                    list.add(item);
                }
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(parseLong(b.dateText), parseLong(a.dateText)));
        folders.put(folder, list);
        return list;
    }

    /** Shows a folder's media in every tab. */
    public void showFolder(String folder) {
        currentFolder = folder;
        mediaList = folder == null ? new ArrayList<>() : mediaOf(folder);
        for (AbstractItemHolder.ItemData item : mediaList) {
            item.selectCount = countOf(item.path);
        }
        folderTitle.setText(folder == null ? "" : new File(folder).getName());
        menuAdapter.setSelectedPosition(Arrays.asList(menuAdapter.titles).indexOf(folder) + 1, true); // its row (rows start at 1), none when not listed
        folderMenu.setVisibility(View.GONE);
        refreshCards();
        updateSelectionViews();
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    /** The media of one tab of the folder shown. */
    protected ArrayList<AbstractItemHolder.ItemData> itemsForTab(String tab) {
        ArrayList<AbstractItemHolder.ItemData> list = new ArrayList<>();
        for (AbstractItemHolder.ItemData item : mediaList) {
            boolean video = BitmapLoader.isVideo(item.path);
            if ("tab_all".equals(tab) || ("tab_video".equals(tab) == video)) {
                list.add(item);
            }
        }
        return list;
    }

    protected void refreshCards() {
        for (ImageSelectorCardFragment card : pagerAdapter.getFragments()) {
            refreshCard(card);
        }
    }

    protected void refreshCard(ImageSelectorCardFragment card) {
        ArrayList<AbstractItemHolder.ItemData> items = itemsForTab(card.getCurrentTab());
        if (items.isEmpty()) {
            card.clearData(); // the adapter keeps its last list when handed an empty one
        }
        card.setItems(items);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (position == -2) {
            openMyFolders();
        } else if (position == 0) {
            openImageSearch();
        } else {
            Object folder = menuAdapter.selectItem(position);
            menuAdapter.setSelectedPosition(position, true);
            showFolder((String) folder);
        }
        folderMenu.setVisibility(View.GONE);
    }

    /** The folders the user added (see ChooseFolderActivity). */
    public static List<String> getMyFolders() {
        List<String> list = new ArrayList<>();
        for (String line : AppPrefs.getInstance().getString(PREF_MY_FOLDERS, "").split("\n")) {
            if (!line.isEmpty()) {
                list.add(line);
            }
        }
        return list;
    }

    public static boolean addMyFolder(String path) {
        List<String> list = getMyFolders();
        if (TextUtils.isEmpty(path) || list.contains(path)) {
            return false;
        }
        list.add(path);
        AppPrefs.getInstance().putString(PREF_MY_FOLDERS, TextUtils.join("\n", list));
        return true;
    }

    /** Shows the user's folders, each with the count of its media. */
    public void openMyFolders() {
        List<String> paths = getMyFolders();
        String[] names = new String[paths.size()];
        Integer[] counts = new Integer[paths.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new File(paths.get(i)).getName();
            counts[i] = mediaOf(paths.get(i)).size();
        }
        ImageSelectorFragmentMyFolder fragment = new ImageSelectorFragmentMyFolder();
        fragment.setFolders(names, paths.toArray(new String[0]), counts);
        showPanel(fragment);
    }

    /** Searches images on the web (the cloud row of the folder list). */
    public void openImageSearch() {
        showPanel(new SearchPhotoFragment());
    }

    /** Shows a full-screen panel over the grid (folders, search); back closes it. */
    public void showPanel(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.picker_panel_container, fragment, TAG_PANEL)
                .commitNowAllowingStateLoss();
    }

    public void closePanel() {
        Fragment panel = getSupportFragmentManager().findFragmentByTag(TAG_PANEL);
        if (panel != null) {
            getSupportFragmentManager().beginTransaction().remove(panel).commitNowAllowingStateLoss();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Selection
    // ------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AbstractItemHolder.ItemData item, String tab) {
        if (item instanceof AbstractItemHolder.PlaceholderItem) {
            openImageSearch();
            return;
        }
        if (item == null || TextUtils.isEmpty(item.path)) {
            return;
        }
        if (addImage(item.path)) {
            // One pick allowed: it goes straight to the editor.
            if (getImageLimit() == 1) {
                tryAcceptSelection(true);
            }
        }
    }

    @Override
    public void onClear() {
        removeAll();
    }

    /** Whether one more pick fits the limit; when not, says so. */
    public boolean canAddImage() {
        int limit = getImageLimit();
        if (selectedImages.size() >= limit) {
            Toast.makeText(this, selectedImages.size() + "/" + limit, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** Picks a medium, unless the limit is reached. */
    public boolean addImage(String path) {
        if (!canAddImage()) {
            return false;
        }
        ImageParams image = new ImageParams(path);
        image.path = path;
        selectedImages.add(image);
        onSelectionChanged();
        return true;
    }

    /** Drops the last pick of a path. */
    public void removeImage(String path) {
        for (int i = selectedImages.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(selectedImages.get(i).name, path)) {
                selectedImages.remove(i);
                onSelectionChanged();
                return;
            }
        }
    }

    public void removeAll() {
        selectedImages.clear();
        onSelectionChanged();
    }

    /** Picks the image the preview shows. */
    public void updateItem(ImageParams image, String tab) {
        if (image != null && !TextUtils.isEmpty(image.name)) {
            addImage(image.name);
        }
    }

    protected int countOf(String path) {
        int count = 0;
        for (ImageParams image : selectedImages) {
            if (TextUtils.equals(image.name, path)) {
                count++;
            }
        }
        return count;
    }

    protected void onSelectionChanged() {
        for (AbstractItemHolder.ItemData item : mediaList) {
            item.selectCount = countOf(item.path);
        }
        refreshCards();
        updateSelectionViews();
    }

    /** The counter ("picked/limit") and the strip of picks; tapping a pick removes it. */
    protected void updateSelectionViews() {
        countView.setText(selectedImages.size() + "/" + getImageLimit());
        selectedStrip.removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.picker_selected_size);
        for (ImageParams image : new ArrayList<>(selectedImages)) {
            ImageView thumb = new ImageView(this);
            thumb.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackgroundResource(R.color.photo_001_yerg_gp);
            thumb.setTag(image.name);
            thumb.setContentDescription(image.name);
            thumb.setOnClickListener(v -> {
                selectedImages.remove(image);
                onSelectionChanged();
            });
            selectedStrip.addView(thumb);
            Glide.with(this).load(new File(image.name)).centerCrop().into(thumb);
        }
    }

    /** Receives the path of an imported file, or null when it could not be fetched. */
    public interface ImportCallback {
        void onImported(String path);
    }

    /**
     * Imports a remote image (Unsplash, image search): fetches the URL into the file off the main
     * thread, then hands its path to the callback on the main thread. A file already there is
     * used as it is.
     */
    public void downloadTo(final String url, final File target, final ImportCallback callback) {
        if (target.isFile() && target.length() > 0) {
            callback.onImported(target.getAbsolutePath());
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String result = null;
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    File dir = target.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    File part = new File(target.getPath() + ".part");
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    if (part.renameTo(target)) {
                        result = target.getAbsolutePath();
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            final String path = result;
            main.post(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    callback.onImported(path);
                }
            });
        }, "picker-import").start();
    }

    // ------------------------------------------------------------------------------------------
    // Preview and leaving
    // ------------------------------------------------------------------------------------------

    /** Previews one medium of a list; the preview pages through the list. */
    public void loadMedia(String path, int position, List<? extends AbstractItemHolder.ItemData> list,
            int mediaType, String tab) {
        NewImageSelectorImagePreview preview = new NewImageSelectorImagePreview();
        preview.setMediaData(new ArrayList<>(list), tab);
        preview.showImage(path, position, mediaType == BitmapLoader.MEDIA_TYPE_VIDEO);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.picker_preview_container, preview, TAG_PREVIEW)
                .commitNowAllowingStateLoss();
    }

    /**
     * Closes the preview; with accept, the picks go on to the editor: their paths in
     * ImageContainer, in the edit mode set before the picker opened (for a store filter pack's
     * Use, the one onCreate set).
     */
    public void tryAcceptSelection(boolean accept) {
        Fragment preview = getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW);
        if (preview != null) {
            getSupportFragmentManager().beginTransaction().remove(preview).commitNowAllowingStateLoss();
            refreshCards();
        }
        if (!accept || selectedImages.isEmpty() || isFinishing()) { // a second tap on Next while the editor starts
            return;
        }
        ImageContainer.getInstance().setImages(selectedImages.toArray(new ImageParams[0]));
        Intent intent = new Intent(this, EditorActivity.class);
        if (EditorConfig.isImageMode() && !ImageContainer.getInstance().isBatchProcessingMode()
                && !getIntent().getBooleanExtra("extra_open_watermark", false)) {
            if (selectedImages.get(0).isVideo) {
                // the edit card's one clip goes to the editor, which plays it as a video grid
                ImageContainer.getInstance().setChooseVideoOnSingleEdit(true);
            } else {
                // the edit card's one photo goes to the single-photo editor
                intent = new Intent(this, ImageEditorActivity.class)
                        .putExtra(ImageEditorActivity.EXTRA_PATH, selectedImages.get(0).path);
            }
        }
        intent.putExtra(EXTRA_SELECT_MODE, selectMode);
        intent.putExtra("extra_open_watermark", getIntent().getBooleanExtra("extra_open_watermark", false));
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(TAG_PREVIEW) != null) {
            tryAcceptSelection(false);
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_PANEL) != null) {
            closePanel();
        } else if (folderMenu.getVisibility() == View.VISIBLE) {
            folderMenu.setVisibility(View.GONE);
        } else if (ImageContainer.getInstance().getBackUpImages() != null) {
            // "add photo" left without a pick: the editor opens again with the collage as it was
            ImageContainer.getInstance().setImages(ImageContainer.getInstance().getBackUpImages());
            ImageContainer.getInstance().setBackUpImages(null);
            ImageContainer.getInstance().resetImageCount();
            startActivity(new Intent(this, EditorActivity.class).putExtra(EXTRA_SELECT_MODE, selectMode)
                    .putExtra("extra_open_watermark", getIntent().getBooleanExtra("extra_open_watermark", false)));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
