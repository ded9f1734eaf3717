package com.bravonex.app.cloud.share.newshare;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravonex.app.R;
import com.bravonex.app.cloud.share.newshare.sharecards.CardContract;
import com.bravonex.app.cloud.share.newshare.sharecards.LunaShareCard;
import com.bravonex.app.cloud.share.newshare.sharecards.PreviewCardHolder;
import com.bravonex.app.cloud.share.newshare.sharecards.ShareTargetList;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.FooterViewHolder;
import com.bravonex.baselib.config.RemoteConfigUtils;
import com.bravonex.baselib.prefs.AppPrefs;
import com.bravonex.baselib.sns.feed.visibility.items.IndexFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * The result page's controller (ResultPageActivity holds none of the logic): shows the saved file
 * the "share_info" extra names as a list of cards (the preview card with its try-again and
 * remove-ads buttons, the share targets, and the premium card for unpaid users, on as many pages a
 * day as the remote config's limit), starts the share screen the cards hand it, and closes the
 * page on back through handleExit.
 */
public class ResultPageController extends ShareResultController implements ResultPageActivity.IntentHandler {

    private final List<CardContract> cards = new ArrayList<>();

    public ResultPageController(ResultPageActivity activity) {
        super(activity);
    }

    /** A page opened without a ShareInfo has nothing to show and closes. */
    @Override
    public void onShow() {
        if (!loadShareInfo(activity.getIntent())) {
            activity.finish();
            return;
        }
        if (ShareSession.getInstance().isFinished()) {
            ShareSession.getInstance().reset(); // an earlier page's: this save's stay time and marks start anew
        }
        contentView = View.inflate(activity, R.layout.result_page, null);
        activity.setContentView(contentView);
        showCards();
    }

    /** The preview card tells the share card which item is selected. */
    private void showCards() {
        release();
        ShareTargetList shareCard = new ShareTargetList(activity, shareInfo, true, false);
        PreviewCardHolder previewCard = new PreviewCardHolder(activity, shareInfo, true, false, shareCard, false);
        previewCard.setResultCallback(this);
        cards.add(previewCard);
        cards.add(shareCard);
        if (!IabUtils.isPremiumUser()
                && AppPrefs.getInstance().getResultPagePremiumCardDailyShowCount() < RemoteConfigUtils.getPremiumDayLimit()) {
            cards.add(new LunaShareCard());
        }
        RecyclerView list = contentView.findViewById(R.id.recycler);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new CardAdapter());
        // once the list has laid the cards out they show: the preview card plays a saved video
        list.post(() -> {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i) instanceof IndexFeature) {
                    ((IndexFeature) cards.get(i)).onVisible(true, i);
                }
            }
        });
    }

    private void release() {
        for (int i = 0; i < cards.size(); i++) {
            // the premium card counts a show of the day as the page closes, not as a turn rebuilds it
            if (cards.get(i) instanceof LunaShareCard && !activity.isChangingConfigurations()) {
                ((LunaShareCard) cards.get(i)).onVisible(false, i);
            }
            cards.get(i).release();
        }
        cards.clear();
    }

    /** The share button of the preview card hands on the share screen's intent. */
    @Override
    public void handleIntent(Intent intent) {
        activity.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A new save while the page is on top replaces what it shows. */
    @Override
    public void onNewIntent(Intent intent) {
        activity.setIntent(intent);
        if (loadShareInfo(intent) && contentView != null) {
            showCards();
        }
    }

    @Override
    public void onResume() {
        for (CardContract card : cards) {
            card.onShow();
        }
    }

    @Override
    public void onPause() {
        for (CardContract card : cards) {
            card.onHide();
        }
    }

    @Override
    public void onConfirm() {
        release();
        if (!activity.isChangingConfigurations()) {
            ShareSession.getInstance().markFinished(); // a turn goes on with the page's session
        }
    }

    @Override
    public void onCancel() {
        handleExit(false);
    }

    @Override
    public void onClick(View v) {
    }

    /** One row a card, its layout by the card's type (1 preview, 2 share targets, else premium). */
    private class CardAdapter extends RecyclerView.Adapter<FooterViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return cards.get(position).getCardType();
        }

        @Override
        public FooterViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            int layout = type == 1 ? R.layout.result_page_preview_card
                    : type == 2 ? R.layout.result_page_share_card : R.layout.result_page_luna_card;
            return new FooterViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false));
        }

        /**
         * The preview card hides its remove-ads button; it shows for unpaid users, and for all
         * when the remote config makes it a share button.
         */
        @Override
        public void onBindViewHolder(FooterViewHolder holder, int position) {
            cards.get(position).bindView(holder, position);
            if (cards.get(position) instanceof PreviewCardHolder) {
                boolean shown = RemoteConfigUtils.getNewResultPagePostButton() == 1 || !IabUtils.isPremiumUser();
                holder.findView(R.id.resultpage_remove_ads_btn).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }
}
