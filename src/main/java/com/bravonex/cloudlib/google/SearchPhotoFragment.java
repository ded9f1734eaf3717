/*
 * Searches images on the web and lets the user import one of them into the picker's picks.
 * search() resets the list and starts page 0; startSearch() starts a SearchPhotoTask, and the task
 * reports back through onSearchError on its worker thread and onSearchResult after that. Results
 * are appended to the shared list behind the grid, and reaching the grid's end asks for more. The
 * task field both marks a search in flight and is the identity check that drops results from a
 * replaced task. Tapping a result downloads its original through the host ImageSelectorBase, which
 * then picks it and closes the panel.
 */
package com.bravonex.cloudlib.google;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bravonex.app.R;
import com.bravonex.app.release.ImageSelectorBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches images on the web and imports the one the user taps into the picker's picks. Results
 * come from SearchPhotoTask, page by page (a page more when the grid reaches its end).
 */
public class SearchPhotoFragment extends Fragment {
    /**
     * The list backing the grid adapter, on the main thread only: cleared by each new search and
     * extended by each page.
     */
    private final List<SearchPhotoItem> results = new ArrayList<>();
    private EditText queryView;
    private TextView messageView;
    private View progressView;
    private RecyclerView grid;
    /**
     * The search in flight, or null when none is running. While it is set, startSearch refuses to
     * start another.
     */
    private SearchPhotoTask task;
    /**
     * The trimmed text of the current search, reused for every further page.
     */
    private String query;
    /** Set from the worker thread when a search failed; the null result that follows shows it. */
    private volatile Exception lastError;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.picker_fragment_search_photo, container, false);
        root.setClickable(true);
        queryView = root.findViewById(R.id.picker_search_query);
        messageView = root.findViewById(R.id.picker_search_message);
        progressView = root.findViewById(R.id.picker_search_progress);
        grid = root.findViewById(R.id.picker_search_grid);
        grid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        grid.setAdapter(new ResultAdapter());
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the bottom is reached. A page is asked for
                // only while nothing is loading and a first page exists, so an empty or failed
                // search does not start more requests. The index passed is the number of results
                // shown, for example 30 after 30 results.
                if (!recyclerView.canScrollVertically(1) && task == null && !results.isEmpty()) {
                    startSearch(results.size());
                }
            }
        });
        queryView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(v.getText().toString());
                return true;
            }
            return false;
        });
        root.findViewById(R.id.picker_search_go).setOnClickListener(v -> search(queryView.getText().toString()));
        return root;
    }

    /** Starts a new search for the text. */
    public void search(String text) {
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        query = text.trim();
        results.clear();
        grid.getAdapter().notifyDataSetChanged();
        // The old task is cancelled and cleared first, since startSearch returns early while task
        // is set. A late result from the old task fails the identity check in onSearchResult.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        startSearch(0);
    }

    private void startSearch(int page) {
        if (task != null) {
            return;
        }
        // Cleared so that an error from an earlier search does not turn a later empty page into a
        // failure message.
        lastError = null;
        messageView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        task = new SearchPhotoTask(this, query);
        task.setPageIndex(page);
        task.execute();
    }

    /** Called on the worker thread when the search failed. */
    public void onSearchError(Exception e) {
        lastError = e;
    }

    /** The results of a page; null when the search failed or was cancelled. Ignored from a replaced task. */
    public void onSearchResult(SearchPhotoTask from, List<SearchPhotoItem> items) {
        if (from != task) {
            return;
        }
        // Cleared before the view check, so a later search can start even if this one's view is
        // gone.
        task = null;
        if (getView() == null) {
            return;
        }
        progressView.setVisibility(View.GONE);
        // A null page shows "failed". An empty first page shows "empty", or "failed" if
        // onSearchError ran. An empty later page adds nothing and leaves the grid as it is.
        if (items == null || (items.isEmpty() && results.isEmpty())) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(items == null || lastError != null
                    ? R.string.picker_search_failed : R.string.picker_search_empty);
            return;
        }
        results.addAll(items);
        grid.getAdapter().notifyDataSetChanged();
    }

    /** Imports a result into the picks: its original is saved, then picked if the search is still shown. */
    void importItem(SearchPhotoItem item) {
        if (!(getActivity() instanceof ImageSelectorBase) || TextUtils.isEmpty(item.getOriginalUrl())) {
            return;
        }
        final ImageSelectorBase selector = (ImageSelectorBase) getActivity();
        if (!selector.canAddImage()) {
            return;
        }
        // The name is the URL's hash in hex, so the same URL always maps to the same file, for
        // example "1a2b3c.jpg".
        String name = Integer.toHexString(item.getOriginalUrl().hashCode()) + ".jpg";
        File target = new File(Environment.getExternalStorageDirectory(), "collagemakerapp/download/search/" + name);
        progressView.setVisibility(View.VISIBLE);
        selector.downloadTo(item.getOriginalUrl(), target, path -> {
            if (path == null) {
                if (getView() != null && task == null && results.contains(item)) { // a search started since shows its own progress and outcome
                    progressView.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(R.string.picker_search_failed);
                }
                return;
            }
            if (getView() == null) { // the search was left while the result downloaded
                return;
            }
            selector.addImage(path);
            selector.closePanel();
        });
    }

    @Override
    public void onDestroyView() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        super.onDestroyView();
    }

    private class ResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_item_search_photo, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final SearchPhotoItem item = results.get(position);
            ImageView image = (ImageView) holder.itemView;
            // Inline bytes are decoded here on the main thread. Any Glide load still pending on
            // this recycled view is cleared first so it cannot replace the decoded image.
            if (item.getThumbnailData() != null) {
                Glide.with(SearchPhotoFragment.this).clear(image);
                byte[] data = item.getThumbnailData();
                image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            } else {
                Glide.with(SearchPhotoFragment.this).load(item.getThumbnailUrl()).centerCrop().into(image);
            }
            // The listener is set again on each bind, so a recycled view imports its current item.
            image.setOnClickListener(v -> importItem(item));
        }

        @Override
        public int getItemCount() {
            return results.size();
        }
    }
}
