/*
 * Shows the editor's font picker and applies the tapped font to the selected text item. On load,
 * font info is parsed on the io scheduler into a static cache. buildFontItems then fills fontItems
 * with the listed downloaded fonts followed by the built-in ones. A downloaded font is listed only
 * when it has font info and is free or the user is premium. The RecyclerView adapter reads
 * fontItems directly. Row taps and trash taps go to the main thread as LiveData events and are
 * handled by applyFontAtPosition and confirmFontDelete. A delete or a rescroll detaches the
 * adapter, rebuilds the items in the background and attaches a new adapter, whose constructor may
 * reload the typeface cache.
 */
package com.bravonex.app.release;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.FontInfoParser;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.app.release.textitem.TextItem2;
import com.bravonex.app.store.ui.StoreActivity;
import com.bravonex.baselib.common.CommonBaseFragment;
import com.bravonex.baselib.config.CrashReporter;
import com.bravonex.baselib.config.Logger;
import com.bravonex.baselib.report.infoc.store.StoreClickReport;
import com.bravonex.baselib.view.IconFontTextView;

import org.reactivestreams.Publisher;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FragmentTextFont extends CommonBaseFragment {
    private static final String TAG = "FragmentTextFont";

    /**
     * Static, so every instance of the fragment shares it. It is keyed by a font's file name, the
     * last path segment, and read by buildFontItems. Every access in this class happens under the
     * lock on FragmentTextFont.class, because loadFontInfo clears and refills it on a background
     * thread.
     */
    private static Map<String, FontInfoParser.FontInfo> fontInfoCache = new HashMap<>();

    private RecyclerView fontList;
    private EditorActivity editorActivity;

    private FontListAdapter fontAdapter;
    /**
     * The rows the adapter shows, in display order. buildFontItems rebuilds the list in place on
     * background threads while it holds the lock on this fragment.
     */
    private List<FontItem> fontItems = new ArrayList<>();
    /**
     * Read once per fragment instance. Each rebuild adds a LocalFontItem per name, with the name
     * as both key and label.
     */
    private ArrayList<String> builtinFontNames = BuiltinFonts.getNames();
    /**
     * Typefaces keyed by id, taken from the shared TextTypefaceUtils instance. refreshSelection
     * skips the font lookup while this is null. The adapter's constructor compares its size with
     * the row count.
     */
    private ConcurrentHashMap<Integer, Typeface> typefaceCache;
    private FontViewModel vm;
    private ProgressBar loadingProgress;
    /**
     * The initial font-list load. It is disposed in onDestroy so that its completion no longer
     * runs setupFontList on a destroyed fragment.
     */
    private Disposable loadDisposable;

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        // The editor supplies the photo view, the selected item and the context for every lookup
        // below.
        editorActivity = (EditorActivity) activity;
        typefaceCache = TextTypefaceUtils.getInstance(activity).getTypefaces();
        super.onAttach(activity);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created with new rather than through a provider, so it lives exactly as long as this
        // fragment instance. Both observers are bound to the fragment's lifecycle, and the events
        // arrive through postValue. A tap is therefore handled on a later main-thread pass, not
        // inside the click itself.
        vm = new FontViewModel();
        vm.getPositionEvents().observe(this, this::applyFontAtPosition);
        vm.getFontEvents().observe(this, this::confirmFontDelete);
    }

    /**
     * Only downloadable rows get a confirmation dialog; built-in rows are ignored. The dialog does
     * not block, so the list is rebound right away, before the user answers. The file is removed
     * only in deleteFontFile, after the user confirms.
     */
    private void confirmFontDelete(FontEvents.FontDeleteEvent event) {
        if (event == null) return;
        final FontItem value = event.getValue();

        if (value instanceof DownloadableFontItem) {
            final DownloadableFontItem font = (DownloadableFontItem) value;
            showDeleteConfirmDialog("", font.path);
            if (fontAdapter != null) {
                fontAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list stays empty with the progress bar shown until setupFontList runs after the
        // background load.
        View root = inflater.inflate(R.layout.photo_tnof_txet_tnemgarf, container, false);
        root.findViewById(R.id.store_font_icon_click_button).setOnClickListener(
                this::onStoreButtonClick);
        fontList = root
                .findViewById(R.id.edit_font_list);
        loadingProgress = root.findViewById(R.id.font_loading_progress);
        // Parsing and list building run on the io scheduler, and the adapter is created afterwards
        // on the main thread. A failure is only logged, so the progress bar stays visible and no
        // adapter is set.
        loadDisposable = Completable.fromAction(this::loadFontInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setupFontList, FragmentTextFont::onLoadError);
        return root;
    }

    private void onStoreButtonClick(final View v) {
        StoreActivity.startForResult(getActivity(), 6, 1000);
        StoreClickReport.report((byte) 4, (byte) 10);
    }

    /**
     * Runs on a background thread. Holding the class lock across clearing, parsing and
     * buildFontItems means another instance never reads a half-filled cache. buildFontItems takes
     * the same lock again, which Java monitors allow.
     */
    private void loadFontInfo() throws Exception {
        // The font info is parsed again on every load, so a font downloaded since the last load
        // (also in a store opened from elsewhere, which reloads the shared font list) is listed.
        synchronized (FragmentTextFont.class) {
            fontInfoCache.clear();
            FontInfoParser ia = new FontInfoParser();
            List<FontInfoParser.FontInfo> fi = ia.parse(TextTypefaceUtils.getFontInfoSource(editorActivity));
            // A null parse result leaves the cache empty, so no downloaded font gets listed; only
            // the built-ins remain.
            if (fi != null) {
                for (FontInfoParser.FontInfo font : fi) {
                    // When two entries share a file name, the later one replaces the earlier.
                    fontInfoCache.put(font.getFileName(), font);
                }
            }
            buildFontItems();
        }
    }

    /**
     * Runs on the main thread once the load completes. The adapter is built with false, so it
     * shows the rows loadFontInfo just built without touching the typeface cache. refreshSelection
     * then highlights and scrolls to the font of the selected text item.
     */
    private void setupFontList() throws Exception {
        loadingProgress.setVisibility(View.GONE);
        fontList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        fontAdapter = new FontListAdapter(false);
        fontList.setAdapter(fontAdapter);
        refreshSelection();
    }

    @SuppressWarnings("unused")
    private static void onLoadError(Throwable error) throws Exception {
        Logger.warn("error happens while loading font list!");
        error.printStackTrace();
    }

    @SuppressWarnings("unused") @Override public void onDestroy() {
        super.onDestroy();
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
    }

    /**
     * Acts only when a TextItem2 is selected in the photo view. If the tapped row is at the last
     * visible position and another row follows, the list scrolls one row further down. If it is at
     * the first visible position with a row before it, the list scrolls one row up, so the
     * neighbour comes into view. For example, with rows 3 to 9 visible out of 20, a tap on row 9
     * scrolls to row 10.
     */
    private void applyFontAtPosition(FontEvents.FontPositionEvent event) {
        if (event == null) return;
        if (editorActivity.getPhotoView() == null) return;

        int pos = event.getPosition();
        BaseItem item = editorActivity.getPhotoView().getSelectedItem();
        if (item != null && item instanceof TextItem2) {
            if (fontList != null) {
                LinearLayoutManager llm = (LinearLayoutManager) fontList.getLayoutManager();
                if ((llm.findLastVisibleItemPosition() == pos) && fontAdapter.getItemCount() > pos + 1) {
                    fontList.smoothScrollToPosition(pos + 1);
                } else if ((llm.findFirstVisibleItemPosition() == pos) && (pos - 1) >= 0) {
                    fontList.smoothScrollToPosition(pos - 1);
                }
            }

            // The typeface is looked up by the tapped font's key, not its list position: the fonts
            // folder may hold fonts the list leaves out (a paid font of a user who is not premium,
            // a file with no font info), so the two lists need not line up.
            TextTypefaceUtils fonts = TextTypefaceUtils.getInstance(editorActivity);
            Typeface typeface = fonts.getTypeface(fonts.getTypefaceId(event.getValue().key));
            TextItem2 fontItem = (TextItem2) item;
            // A null typeface leaves the item unchanged, but the photo is still redrawn and the
            // list rebound below.
            if (typeface != null && null != fontItem) {
                try {
                    fontItem.setTypeface(typeface);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if (fontItem instanceof TextItem) ((TextItem) fontItem).setOutOfMemory(true);
                    fontItem.setShadowed(true);
                    if (fontItem instanceof TextItem) {
                        ((TextItem) fontItem).setTextOutOfMemory(true);
                        ((TextItem) fontItem).setStyleOutOfMemory(true);
                    }
                    if (fontItem instanceof TextItem && !((TextItem) fontItem).canContinueEditing()) {
                        editorActivity.closeFragment(TAG);
                    }
                    return;
                }
            }

            // Redraws the photo in the new font and rebinds the rows, so the highlight moves to
            // the selectedPosition the tap set.
            editorActivity.getPhotoView().invalidate();
            if (fontAdapter != null) {
                fontAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The font position stored on the text item indexes TextTypefaceUtils' font list, and it is
     * mapped to a list row by name. For example, a stored position of 2 names the font at
     * names[2]; if that font is the first downloaded row, row 0 is chosen. With no text item
     * selected, row 0 is highlighted. A name with no row gives -1, which highlights nothing and is
     * skipped by the scroll. Without a photo view, the method reports an exception and leaves the
     * list untouched.
     */
    private void refreshSelection() {
        if (editorActivity.getPhotoView() == null) {
            CrashReporter.reportException(new RuntimeException("PhotoView is NULL!!"));
            return;
        }
        int position = 0;

        BaseItem item = editorActivity.getPhotoView().getSelectedItem();
        if (editorActivity.getPhotoView() != null && item != null && item instanceof TextItem2 && typefaceCache != null) {
            position = ((TextItem2) item).getFontPosition();
            // The row of that font, found by its name: the list may leave out fonts the folder holds.
            List<String> names = TextTypefaceUtils.getInstance(editorActivity).getFontList();
            // A stored position outside the names list is used unchanged as a row index.
            if (fontAdapter != null && position >= 0 && position < names.size()) {
                position = fontAdapter.findPositionByName(names.get(position));
            }
        }

        if (fontAdapter != null) {
            fontAdapter.setSelectedPosition(position);
            fontAdapter.notifyDataSetChanged();
        }
        if (fontList != null) {
            final int finalPosition = position;
            // Posted, so the scroll runs on a later pass of the main thread rather than inside
            // this call.
            fontList.post(() -> scrollToPosition(finalPosition));
        }
    }

    /**
     * Ignores -1 and any row past the end, so an unmatched font name causes no scroll.
     */
    private void scrollToPosition(int position) {
        if (fontAdapter == null) return;
        if (position < 0 || position >= fontAdapter.getItemCount()) {
            return;
        }
        fontList.smoothScrollToPosition(position);
    }

    /**
     * Does nothing before the first adapter exists. A null name, which means no valid selection,
     * still makes the list rebuild.
     */
    public void scrollToCurrentFont() {
        if (fontAdapter != null) {
            scrollToFont(fontAdapter.getSelectedFontName());
        }
    }

    /**
     * Detaches the adapter and shows the progress bar, then rebuilds the items and the adapter on
     * the io scheduler. After that it reattaches the list and, after the next layout, scrolls to
     * the named font's row and simulates a tap on it. The normal tap path then applies that font
     * to the selected text. fontList and loadingProgress are used directly, so onCreateView must
     * already have run.
     */
    public void scrollToFont(String name) {
        fontList.setAdapter(null);
        loadingProgress.setVisibility(View.VISIBLE);
        Completable.fromAction(this::rebuildAdapter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {

                    @Override public void onComplete() {
                        // The fragment may have been removed while the rebuild ran. In that case
                        // the new adapter is never attached.
                        if (isAdded()) {
                            final int fontPosition = fontAdapter.findPositionByName(name);
                            loadingProgress.setVisibility(View.GONE);
                            // The listener is added before setAdapter below, so it fires on the
                            // layout that the new adapter triggers. It removes itself on its first
                            // call.
                            fontList.getViewTreeObserver()
                                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override public void onGlobalLayout() {
                                            try {
                                                fontList.getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(this);
                                            } catch (NoSuchMethodError e) {
                                                fontList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                            }
                                            if (fontPosition != -1) {
                                                // Each layout pass gets a fresh counter. The click
                                                // is tried once, then retried up to four more times,
                                                // 100 ms apart. For example, if the holder first
                                                // exists on the third try, two timers run before it
                                                // succeeds. After the fifth failure the error
                                                // reaches the empty onError and is dropped.
                                                final AtomicInteger retryCounter = new AtomicInteger(0);
                                                // the view holder may not exist yet, so retry a few times
                                                Completable.fromAction(() -> this.scrollAndClick(fontPosition))
                                                        .subscribeOn(AndroidSchedulers.mainThread())
                                                        .retryWhen((Function<Flowable<Throwable>, Publisher<?>>) errors ->
                                                                retryWithDelay(retryCounter, errors))
                                                        .subscribe(new CompletableObserver() {
                                                            @Override public void onComplete() {
                                                            }

                                                            @Override public void onSubscribe(Disposable d) {
                                                            }

                                                            @Override public void onError(Throwable e) {
                                                            }
                                                        });
                                            }
                                        }

                                        // findViewHolderForAdapterPosition returns null while the
                                        // row is not laid out yet. The resulting
                                        // NullPointerException is the error that triggers a retry.
                                        private void scrollAndClick(int fontPosition) throws Exception {
                                            fontList.scrollToPosition(fontPosition);
                                            fontList.findViewHolderForAdapterPosition(fontPosition).itemView.performClick();
                                        }

                                        private Publisher retryWithDelay(AtomicInteger retryCounter, Flowable<Throwable> errors) throws Exception {
                                            return errors.flatMap((Function<Throwable, Publisher<?>>) error -> retryOnError(retryCounter, error));
                                        }

                                        private Publisher retryOnError(AtomicInteger retryCounter, Throwable error) throws Exception {
                                            int retryCount = retryCounter.incrementAndGet();
                                            if (retryCount < 5) {
                                                return Flowable.timer(100L, TimeUnit.MILLISECONDS);
                                            }
                                            return Flowable.error(error);
                                        }
                                    });
                            fontList.setAdapter(fontAdapter);
                        }
                    }

                    @Override public void onSubscribe(Disposable d) {

                    }

                    // The previous adapter is put back, so the list shows what it had before. If
                    // there was no adapter yet, the list stays empty.
                    @Override public void onError(Throwable e) {
                        Logger.warn("error happens while rebuilding font list!");
                        e.printStackTrace();
                        if (isAdded()) {
                            loadingProgress.setVisibility(View.GONE);
                            fontList.setAdapter(fontAdapter);
                        }
                    }
                });
    }

    private void rebuildAdapter() throws Exception {
        // Passing true makes the adapter constructor rebuild fontItems and refresh the typeface
        // cache. That is why this runs on the background scheduler rather than on the main thread.
        // The font info is parsed again first, so fonts downloaded since the last parse are listed.
        synchronized (FragmentTextFont.class) {
            // loadFontInfo takes the same class lock again, which reentrancy allows. For other
            // instances, the clear and the reparse therefore happen as one step.
            fontInfoCache.clear();
            loadFontInfo();
        }
        // Built after the class lock is released. The constructor calls buildFontItems again under
        // its own locks.
        fontAdapter = new FontListAdapter(true);
    }

    @SuppressWarnings("SynchronizeOnNonFinalField")
    private void buildFontItems() {
        synchronized (FragmentTextFont.class) {
        synchronized (this) {
            fontItems.clear();

            for (String name : builtinFontNames) {
                fontItems.add(new LocalFontItem(name, name));
            }

            List<List<String>> typefaceInfos = TextTypefaceUtils.getInstance(editorActivity).getDownloadedFonts();
            List<String> fontNames = typefaceInfos.get(0);
            List<String> fontTypes = typefaceInfos.get(1);
            List<String> typefacePaths = typefaceInfos.get(2);

            for (int i = 0; i < typefacePaths.size() && i < fontTypes.size(); i++) {
                // Only the last path segment is matched against the info cache; for example,
                // "a/b/Foo.ttf" gives "Foo.ttf". A file without info is left off the list but
                // stays on disk.
                String fileName = typefacePaths.get(i).substring(typefacePaths.get(i).lastIndexOf("/") + 1);

                FontInfoParser.FontInfo font = fontInfoCache.get(fileName);
                if (font != null) {
                    if (IabUtils.isPremiumUser() || font.getPrice() == 0) {
                        // Downloaded fonts are inserted at index 0, so they appear before the
                        // built-in ones in reverse download order. Each insert shifts the
                        // positions of everything already in the list.
                        fontItems.add(0, new DownloadableFontItem(fontNames.get(i), font.getDisplayName(), typefacePaths.get(i), font.getPrice()));
                    } else {
                        // A paid font found while the user is not premium has its file deleted in
                        // the background. The list does not wait for the delete.
                        String path = typefacePaths.get(i);
                        Completable.fromAction(() -> deleteFileIfExists(path))
                                .subscribeOn(Schedulers.io())
                                .subscribe();
                    }
                }
            }
        }
        }
    }

    /**
     * A path with no file is skipped.
     */
    private static void deleteFileIfExists(String path) throws Exception {
        File downloadedfont = new File(path);
        if (downloadedfont.exists()) {
            downloadedfont.delete();
        }
    }

    /**
     * Runs after the user confirms. It deletes the file named by path and name. If the selected
     * item is a TextItem whose current font maps to a row whose key equals the deleted file's base
     * name, the item falls back to the default typeface and the highlight moves to it. The base
     * name is the text between the last slash and the last dot, so deleting "Foo.ttf" compares
     * "Foo" with the key.
     */
    private void deleteFontFile(String path, String name) {
        File downloadedfont = new File(path, name);
        if (downloadedfont.exists()) {
            downloadedfont.delete();
            // clear custom font
            if (editorActivity.getPhotoView() != null) {
                BaseItem item = editorActivity.getPhotoView().getSelectedItem();
                if (item != null && item instanceof TextItem) {
                    TextItem textItem = (TextItem) item;
                    // fontpos is the item's index for the typeface at the highlighted row, and it
                    // is then used as a row index into fontItems. The bounds checks turn -1 or an
                    // out-of-range index into no reset.
                    int fontpos = textItem.getFontIndex(textItem.getTypefaceAt(fontAdapter.getSelectedPosition()));
                    String fullName = downloadedfont.getAbsolutePath();
                    fullName = fullName.substring(fullName.lastIndexOf("/") + 1, fullName.lastIndexOf("."));
                    boolean shouldReset;
                    // Read under the fragment lock because buildFontItems may be refilling the
                    // list on a background thread.
                    synchronized (this) {
                        shouldReset = fontItems != null
                                && fontpos >= 0
                                && fontpos < fontItems.size()
                                && fullName.equals(fontItems.get(fontpos).key);
                    }
                    if (shouldReset) {
                        textItem.setTypeface(Typeface.DEFAULT);
                        fontAdapter.setSelectedPosition(textItem.getFontIndex(Typeface.DEFAULT));
                    }
                } else {
                    // When the selection is not a text item, there is no text font to reset. The
                    // list is still reloaded below.
                }
            }
        }

        // The item list is rebuilt in the background, so the deleted font disappears from it. The
        // new adapter's constructor then reloads the typeface cache.
        fontList.setAdapter(null);
        loadingProgress.setVisibility(View.VISIBLE);
        Completable
                .fromAction(this::reloadFontItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    // On the main thread, a new adapter built with true runs buildFontItems again
                    // and may reload the typeface cache. refreshSelection then highlights the text
                    // item's font.
                    @Override public void onComplete() {
                        loadingProgress.setVisibility(View.GONE);
                        editorActivity.getPhotoView().invalidate();
                        fontAdapter = new FontListAdapter(true);
                        fontList.setAdapter(fontAdapter);
                        refreshSelection();
                    }

                    @Override public void onSubscribe(Disposable d) {

                    }

                    // Reattaches the previous adapter and hides the progress bar.
                    @Override public void onError(Throwable e) {
                        Logger.warn("error happens while reloading font list!");
                        e.printStackTrace();
                        loadingProgress.setVisibility(View.GONE);
                        fontList.setAdapter(fontAdapter);
                    }
                });
    }

    private void reloadFontItems() throws Exception {
        buildFontItems();
    }

    /**
     * Only the positive button deletes, through onDeleteConfirmed. Cancelling does nothing beyond
     * closing the dialog.
     */
    private void showDeleteConfirmDialog(final String path, final String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(editorActivity);
        builder.setOnKeyListener(FragmentTextFont::onDialogKey);
        builder.setOnCancelListener(FragmentTextFont::onDialogCancelled);
        builder.setMessage(editorActivity.getString(R.string.photo_eltit_tnof_eteled)) /*setView(..) if arg is a View*/
                .setPositiveButton(editorActivity.getString(R.string.photo_ko_eteled_redlof),
                        (dialog, which) -> onDeleteConfirmed(path, name, dialog, which))
                .setNegativeButton(editorActivity.getString(R.string.photo_lecnac), FragmentTextFont::dismissDialog)
                .show();
    }

    private static void onDialogCancelled(DialogInterface dialog) {
    }

    /**
     * Returns true for the Home key, marking it as handled. It returns false for every other key,
     * so Back still cancels the dialog.
     */
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return false;
    }

    private void onDeleteConfirmed(String path, String name, DialogInterface dialog, int which) {
        deleteFontFile(path, name);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * key finds the typeface id and matches rows by name. label is shown with underscores turned
     * into spaces.
     */
    class FontItem {

        String key;
        String label;

        public FontItem(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }

    class LocalFontItem extends FontItem {

        public LocalFontItem(String key, String label) {
            super(key, label);
        }
    }

    /**
     * Rows of this type get the trash button, and path is what a confirmed delete removes.
     */
    class DownloadableFontItem extends FontItem {

        String path;
        int price;

        public DownloadableFontItem(String key, String label, String path, int price) {
            super(key, label);
            this.path = path;
            this.price = price;
        }
    }

    private static class FontEvents {

        private static class FontEventBase<T> {
            private T value;

            public FontEventBase(T value) {
                this.value = value;
            }

            public T getValue() {
                return value;
            }
        }

        /**
         * Carries the tapped adapter row index together with its item.
         */
        public static class FontPositionEvent extends FontEventBase<FontItem> {

            private int position;

            public FontPositionEvent(int position, FontItem value) {
                super(value);
                this.position = position;
            }

            public int getPosition() {
                return position;
            }
        }

        public static class FontDeleteEvent extends FontEventBase<FontItem> {

            public FontDeleteEvent(FontItem value) {
                super(value);
            }
        }
    }

    /**
     * An inner class, so it holds a reference to this fragment. Because it is created with new in
     * onCreate, it is not kept across configuration changes.
     */
    private class FontViewModel extends ViewModel {

        private MutableLiveData<FontEvents.FontPositionEvent> positionEvents = new MutableLiveData<>();
        private MutableLiveData<FontEvents.FontDeleteEvent> fontEvents = new MutableLiveData<>();

        public MutableLiveData<FontEvents.FontPositionEvent> getPositionEvents() {
            return positionEvents;
        }

        public MutableLiveData<FontEvents.FontDeleteEvent> getFontEvents() {
            return fontEvents;
        }

        /**
         * postValue is used, so if two events are posted before the main thread runs, only the
         * last one reaches the observer.
         */
        public void postPosition(int position, FontItem fontItem) {
            positionEvents.postValue(new FontEvents.FontPositionEvent(position, fontItem));
        }

        public void postFontEvent(FontItem fontItem) {
            fontEvents.postValue(new FontEvents.FontDeleteEvent(fontItem));
        }
    }

    /**
     * Reads fontItems directly, so the row count and each binding reflect the list as
     * buildFontItems last left it. The rebuilds in this class detach the adapter with
     * setAdapter(null) first. selectedPosition is a row index, or -1 for none.
     */
    private class FontListAdapter extends RecyclerView.Adapter {

        private int selectedPosition = -1;

        /**
         * With clear true, the typeface cache is refreshed and fontItems rebuilt here, on the
         * calling thread. If the row count then differs from the number of cached typefaces,
         * TextTypefaceUtils reloads. In that case, if a TextItem is selected, the default
         * typeface's index is stored under FREE_TEXT_FONT in the app's private preferences. For
         * example, 12 rows against 13 typefaces after a delete triggers the reload. With false,
         * the constructor does nothing and the current rows are shown.
         */
        public FontListAdapter(boolean clear) {
            if (clear) {
                typefaceCache = TextTypefaceUtils.getInstance(editorActivity).getTypefaces();
                buildFontItems();
                if (fontItems.size() != typefaceCache.size()) {
                    TextTypefaceUtils.getInstance(editorActivity).reload(editorActivity);
                    typefaceCache = TextTypefaceUtils.getInstance(editorActivity).getTypefaces();
                    if (editorActivity.getPhotoView() != null) {
                        BaseItem item = editorActivity.getPhotoView().getSelectedItem();
                        if (item != null && item instanceof TextItem) {
                            TextItem textItem = (TextItem) item;
                            SharedPreferences.Editor editor = editorActivity.getSharedPreferences(editorActivity.getPackageName(), Context.MODE_PRIVATE).edit();
                            editor.putInt("FREE_TEXT_FONT", textItem.getFontIndex(Typeface.DEFAULT));
                            editor.apply();
                        }
                    }
                }
            }
        }

        @Override public int getItemCount() {
            return fontItems.size();
        }

        /**
         * Built-in rows are type 1, downloaded rows type 2, and anything else 0. Only type 2 gets
         * a TrashFontViewHolder.
         */
        @Override public int getItemViewType(int position) {
            FontItem item = fontItems.get(position);
            if (item instanceof LocalFontItem) {
                return 1;
            } else if (item instanceof DownloadableFontItem) {
                return 2;
            }
            return 0;
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((FontViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public FontViewHolder createItemViewHolder(ViewGroup parent, int itemType) {
            // Both kinds inflate the same row layout. The trash holder additionally looks up the
            // trash button.
            return itemType != 2
                    ? new FontViewHolder(
                    LayoutInflater.from(editorActivity)
                            .inflate(R.layout.photo_txet_tnof_hc_eerf, parent, false))
                    : new TrashFontViewHolder(
                    LayoutInflater.from(editorActivity)
                            .inflate(R.layout.photo_txet_tnof_hc_eerf, parent, false));
        }

        /**
         * Each row's label is drawn in the row's own typeface when one is found by key, so the
         * list previews every font. An underscore is shown as a space, so "Open_Sans" appears as
         * "Open Sans". The background colour is set only while the fragment is added, because it
         * comes from the fragment's resources.
         */
        public void bindItemViewHolder(FontViewHolder holder, int position) {
            final FontItem item = fontItems.get(position);
            final String text = item.label;
            TextTypefaceUtils fonts = TextTypefaceUtils.getInstance(editorActivity);
            Typeface typeface = fonts.getTypeface(fonts.getTypefaceId(item.key));
            // The listener captures this bind's position. The notifyDataSetChanged calls after
            // taps and deletes bind it again.
            holder.rootView.setOnClickListener(view -> onItemClick(position, item, view));
            if (holder instanceof TrashFontViewHolder && item instanceof DownloadableFontItem) {
                final DownloadableFontItem downloadedItem = (DownloadableFontItem) item;
                TrashFontViewHolder trashHolder = (TrashFontViewHolder) holder;
                String displayText = downloadedItem.label.replace("_", " ");
                holder.nameView.setText(displayText);
                if (typeface != null) {
                    holder.nameView.setTypeface(typeface);
                }
                trashHolder.trashButton.setVisibility(View.VISIBLE);
                trashHolder.trashButton.setOnClickListener(v -> onTrashClick(item, v));
            } else {
                String displayText = text.replace("_", " ");
                holder.nameView.setText(displayText);
                if (typeface != null) {
                    holder.nameView.setTypeface(typeface);
                }
            }
            if (isAdded()) {
                if (selectedPosition == position) {
                    holder.rootView.setBackgroundColor(getResources().getColor(R.color.photo_gb_detceles_tsil_tnof_tide));
                } else {
                    holder.rootView.setBackgroundColor(getResources().getColor(R.color.photo_tnerapsnart));
                }
            }
        }

        /**
         * Sets the highlight at once but does not redraw. applyFontAtPosition rebinds the list
         * once the event is delivered.
         */
        private void onItemClick(int position, FontItem item, View v) {
            selectedPosition = position;
            vm.postPosition(position, item);
        }

        private void onTrashClick(FontItem item, View v) {
            vm.postFontEvent(item);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int value) {
            selectedPosition = value;
        }

        /**
         * A linear scan for the first row whose key equals name, with TextUtils.equals handling
         * null. Returns -1 when no row matches.
         */
        public int findPositionByName(String name) {
            if (fontItems != null) {
                for (int i = 0; i < fontItems.size(); i++) {
                    if (TextUtils.equals(fontItems.get(i).key, name)) {
                        return i;
                    }
                }
            }
            return -1;
        }

        @SuppressWarnings("SynchronizeOnNonFinalField")
        public String getSelectedFontName() {

            synchronized (FragmentTextFont.this) {
                if (selectedPosition < 0 || selectedPosition >= fontItems.size()) {
                    return null;
                }

                FontItem font = fontItems.get(selectedPosition);
                return font.key;
            }
        }

        private class TrashFontViewHolder extends FontViewHolder {

            private IconFontTextView trashButton;

            public TrashFontViewHolder(View v) {
                super(v);
                trashButton = v.findViewById(R.id.font_trash_bin_btn);
            }
        }

        /**
         * nameView shows the label. rootView is the whole row, which takes the click and the
         * selection background.
         */
        private class FontViewHolder extends RecyclerView.ViewHolder {

            protected View rootView;
            private TextView nameView;

            public FontViewHolder(View item) {
                super(item);
                rootView = item;
                nameView = item.findViewById(R.id.font_text);
            }
        }
    }
}
