package com.bravonex.app.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bravonex.app.R;
import com.bravonex.app.common.EditorConfig;
import com.bravonex.app.resources.sticker.StickerInfo;
import com.bravonex.app.resources.sticker.StickerResourceManager;
import com.bravonex.app.resources.sticker.StickerResponseParser;
import com.bravonex.app.store.ui.adapter.StickerResourcesAdapter;
import com.bravonex.app.store.ui.search.SearchHistoryFragment;
import com.bravonex.app.store.ui.search.SearchKeywordListFragment;
import com.bravonex.app.store.ui.search.SearchMessageFragment;
import com.bravonex.app.store.ui.search.SearchResultFragment;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.resources.ResourceListener;
import com.bravonex.baselib.search.AutoCompleteResponse;
import com.bravonex.baselib.search.BaseResponse;
import com.bravonex.baselib.search.SearchLabelsResponse;
import com.bravonex.baselib.search.SearchRepository;
import com.bravonex.baselib.search.SearchResultResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker search (a missing class: written from its callers, the store's search icon and its
 * fragments). Its page shows, in turn: the history and the trending labels while the box is empty
 * (those the server last served, kept in AppPrefs, else its defaults, till the server answers), the
 * server's completions while typing, then the packs found (or a message that none was); a found
 * pack opens its detail dialog. A search submitted with an empty box searches the first completion
 * of it, else the first trending label. Searched words join the history.
 */
public class SearchActivity extends AppCompatActivity implements SearchRepository.SearchCallback {
    private static final int MAX_HISTORY = 10;
    /** The store's request for a search, which answers RESULT_OK when a found pack is used. */
    static final int REQUEST_USE = 1;

    private EditText input;
    private ArrayList<String> topLabels = new ArrayList<>();
    private byte storeType;
    private String pendingStickerId;
    /** The word last searched; a completion or the labels coming back after it leave its results. */
    private String searched;
    /** The word whose results show: the one searched, or the one an empty box searched in its place. */
    private String shown;

    public static void start(Activity activity, byte storeType) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.putExtra("store_type", storeType);
        activity.startActivityForResult(intent, REQUEST_USE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        storeType = getIntent().getByteExtra("store_type", (byte) 0);
        topLabels = AppPrefs.getInstance().getSearchDefaultTrendingList(); // the labels last served, till the server answers
        input = findViewById(R.id.search_input);
        findViewById(R.id.search_back).setOnClickListener(v -> finish());
        findViewById(R.id.search_go).setOnClickListener(v -> submit());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submit();
                return true;
            }
            return false;
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = s.toString().trim();
                searched = null;
                shown = null;
                pendingStickerId = null; // a detail asked for before leaves with its results
                if (keyword.isEmpty()) {
                    show(SearchHistoryFragment.Companion.newInstance(topLabels, false));
                } else {
                    SearchRepository.Companion.getInstance().fetchAutoComplete(keyword, SearchActivity.this);
                }
            }
        });
        show(SearchHistoryFragment.Companion.newInstance(topLabels, false));
        SearchRepository.Companion.getInstance().fetchLabels(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("searched", searched);
        outState.putString("shown", shown);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); // the box gets its text back, which asks for its completions
        search(savedInstanceState.getString("searched")); // turned on the results: a restored result page has no list
        shown = savedInstanceState.getString("shown");
        if (searched == null && shown != null) { // an empty box's results: searched again, not put in the history
            SearchRepository.Companion.getInstance().searchKeyword(shown, this);
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.search_container, fragment)
                .commitAllowingStateLoss();
    }

    private void submit() {
        String keyword = input.getText().toString().trim();
        if (keyword.isEmpty()) {
            SearchRepository.Companion.getInstance().searchWithDefault(keyword, this,
                    topLabels.isEmpty() ? "" : topLabels.get(0));
        } else {
            search(keyword);
        }
    }

    /** Searches a word (typed, completed or tapped in the history), and keeps it in the history. */
    public void search(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        List<String> history = AppPrefs.getInstance().getSearchHistoryList();
        history.remove(keyword);
        history.add(0, keyword);
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
        AppPrefs.getInstance().setSearchHistoryList(history);
        searched = keyword;
        pendingStickerId = null; // a detail asked for over the last results does not open over these
        show(SearchMessageFragment.Companion.newInstance("", ""));
        SearchRepository.Companion.getInstance().searchKeyword(keyword, this);
    }

    @Override
    public void onResult(BaseResponse response, String keyword) {
        if (isFinishing()) {
            return;
        }
        if (response instanceof SearchLabelsResponse) {
            SearchLabelsResponse.LabelsData data = ((SearchLabelsResponse) response).getData();
            if (data != null && data.getTopLabels() != null) {
                topLabels = new ArrayList<>(data.getTopLabels());
                AppPrefs.getInstance().setSearchDefaultTrendingList(topLabels); // kept for a later search whose labels fail or come late
            }
            if (input.getText().toString().trim().isEmpty() && searched == null && shown == null) {
                show(SearchHistoryFragment.Companion.newInstance(topLabels, true));
            }
        } else if (response instanceof AutoCompleteResponse) {
            AutoCompleteResponse.AutoCompleteData data = ((AutoCompleteResponse) response).getData();
            if (keyword.equals(input.getText().toString().trim()) && searched == null && data != null && data.getSuggests() != null) {
                show(SearchKeywordListFragment.Companion.newInstance(new ArrayList<>(data.getSuggests())));
            }
        } else if (response instanceof SearchResultResponse) {
            if (!isAskedNow(keyword)) {
                return; // a word searched before the one searched or typed now answers late
            }
            List<SearchResultResponse.ResultItem> items = ((SearchResultResponse) response).getData();
            shown = keyword;
            if (items == null || items.isEmpty()) {
                show(SearchMessageFragment.Companion.newInstance(getString(R.string.search_no_result_title),
                        getString(R.string.search_no_result_content, keyword)));
            } else {
                show(SearchResultFragment.Companion.newInstance(items));
            }
        }
    }

    @Override
    public void onError(Throwable e, String keyword, int type) {
        if (isFinishing() || type == SearchRepository.Companion.getTypeAutoComplete()) {
            return;
        }
        if (type == SearchRepository.Companion.getTypeLabels()) {
            if (input.getText().toString().trim().isEmpty() && searched == null && shown == null) {
                show(SearchHistoryFragment.Companion.newInstance(topLabels, false));
            }
        } else if (isAskedNow(keyword)) { // not a word searched before
            show(SearchMessageFragment.Companion.newInstance(getString(R.string.photo_deliaf_daol_nommoc_duolc), ""));
        }
    }

    /** A search's answer is for the word searched now, or, with none searched, for the empty box's search. */
    private boolean isAskedNow(String keyword) {
        return searched != null ? keyword.equals(searched) : input.getText().toString().trim().isEmpty();
    }

    /** Opens the detail dialog of the sticker pack a result stands for (its id). */
    public void showDetailPreview(int id) {
        pendingStickerId = String.valueOf(id);
        StickerResourceManager.getInstance().requestStickers(3, false, StickerResponseParser.class,
                new ResourceListener<StickerResponseParser>() {
                    @Override
                    public void onSuccess(StickerResponseParser result) {
                        runOnUiThread(() -> openDetail(result));
                    }

                    @Override
                    public void onError(int code, Exception e) {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    private void openDetail(StickerResponseParser response) {
        if (isFinishing() || response == null) {
            return;
        }
        for (StickerInfo info : response.stickers) {
            if (info.id != null && info.id.equals(pendingStickerId)) {
                StickerResourcesAdapter adapter = new StickerResourcesAdapter(this);
                adapter.setItems(new StickerInfo[]{info});
                DetailPreviewDlgFragment dialog = DetailPreviewDlgFragment.newInstance(info, storeType, 1,
                        adapter, null, new BaseDetailDialog.ResourceListener<StickerInfo>() {
                            @Override
                            public void onResourceClick(StickerInfo sticker) {
                                EditorConfig.setSourceTag(sticker.packageName);
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onResourceDownloaded(StickerInfo sticker, String path) {
                                StickerResourceManager.markDownloaded(sticker, path);
                            }
                        });
                DialogUtils.showDialog(getSupportFragmentManager(), dialog, DetailPreviewDlgFragment.TAG);
                return;
            }
        }
    }
}
