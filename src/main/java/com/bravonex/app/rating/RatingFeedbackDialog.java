/*
 * Shows a five-star rating dialog with a disabled submit button that turns on once the user taps a
 * star. Each tap lights the stars up to the tapped one, records the value in lastRating, and sets
 * the title and button label by whether the rating is five. On submit, a rating below five marks
 * the rating done and opens the FeedbackPopupMenu intent after dismissal through launchNextScreen.
 * A five-star rating calls CommonHelper.openRatingPage and then marks the rating done. The close
 * button cancels the dialog, and touching outside does not close it.
 */
package com.bravonex.app.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.bravonex.app.FeedbackPopupMenu;
import com.bravonex.app.R;
import com.bravonex.app.iab.IabUtils;
import com.bravonex.baselib.common.CommonHelper;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.prefs.AppPrefs;

public class RatingFeedbackDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private TextView titleView;
    private View contentView;
    private TextView submitText;
    // stars are 1-based; index 0 is unused
    private ImageView[] starViews;
    private boolean[] starChecked;
    /**
     * applyRating writes both this byte and lastRating. onClick branches on lastRating, which
     * stays 0 until a star is tapped.
     */
    private byte rating;
    private byte storedRating;
    private View submitButton;
    private View closeButton;
    private View twoButtonContainer;
    private int lastRating = 0;

    public RatingFeedbackDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        // Must come before setContentView, or the framework rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.photo_pg_rof_golaid_noitomorp_gnitar);

        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
        // Six slots, so the star numbers 1 to 5 index these arrays directly.
        starChecked = new boolean[6];
        starViews = new ImageView[6];

        starViews[1] = findViewById(R.id.star1);
        starViews[2] = findViewById(R.id.star2);
        starViews[3] = findViewById(R.id.star3);
        starViews[4] = findViewById(R.id.star4);
        starViews[5] = findViewById(R.id.star5);
        for (int i = 1; i < 6; i++) {
            ImageView star = starViews[i];
            star.setOnClickListener(this);
        }

        submitButton = findViewById(R.id.button1);
        submitButton.setOnClickListener(this);
        // Stays disabled until updateSubmitText runs on the first star tap, so submit cannot fire
        // while lastRating is still 0.
        submitButton.setEnabled(false);
        closeButton = findViewById(R.id.rating_close_btn);
        closeButton.setOnClickListener(this);
        twoButtonContainer = findViewById(R.id.rating_two_btn_container);
        findViewById(R.id.rating_left_btn).setOnClickListener(this);
        findViewById(R.id.rating_right_btn).setOnClickListener(this);

        submitText = findViewById(R.id.button1_text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                // Ratings of 1 to 4 take the feedback path. For example, lastRating 4 installs the
                // dismiss listener, and 5 opens the rating page instead.
                if(lastRating < 5) {
                    AppPrefs.getInstance().markHaveRatedPg();
                    // The listener is installed before the dismiss below, so the feedback screen
                    // opens only once the dialog has closed.
                    setOnDismissListener(dialog -> launchNextScreen(dialog));
                } else {
                    CommonHelper.openRatingPage();
                    AppPrefs.getInstance().markHaveRatedPg();
                }
                // Both branches close the dialog, and the feedback branch's listener fires during
                // this call.
                dismiss();
                break;
            case R.id.rating_close_btn:
                cancel();
                break;
            case R.id.star1:
                applyRating(1);
                updateSubmitText(1);
                updateTitle(1);
                break;
            case R.id.star2:
                applyRating(2);
                updateSubmitText(2);
                updateTitle(2);
                break;
            case R.id.star3:
                applyRating(3);
                updateSubmitText(3);
                updateTitle(3);
                break;
            case R.id.star4:
                applyRating(4);
                updateSubmitText(4);
                updateTitle(4);
                break;
            case R.id.star5:
                applyRating(5);
                updateSubmitText(5);
                updateTitle(5);
                break;

        }
    }

    /**
     * Opens the feedback screen, passing whether the user is premium. Any exception from building
     * or starting the intent is caught and ignored, so the dismissal still completes.
     */
    private void launchNextScreen(DialogInterface dialog) {
        try {
            getContext().startActivity(
                    FeedbackPopupMenu
                            .buildFeedbackIntent(
                                    IabUtils.isPremiumUser()));
        } catch (Exception ex) {

        }
    }

    /**
     * Lights stars 1 through rating and dims the rest. For example, rating 2 lights stars 1 and 2
     * and dims 3 to 5, and leaves lastRating at 2.
     */
    private void applyRating(int rating) {
        this.rating = (byte) rating;
        lastRating = rating;
        Resources res = TheApplication.getAppContext().getResources();
        Drawable checkedStar = ResourcesCompat.getDrawable(res, R.drawable.photo_no_rats_gnitar, null);
        Drawable uncheckedStar = ResourcesCompat.getDrawable(res, R.drawable.photo_ffo_rats_gnitar, null);

        for (int i = 1; i <= rating; i++) {
            starChecked[i] = true;
            starViews[i].setImageDrawable(checkedStar);
        }

        for (int i = rating + 1; i < 6; i++) {
            starChecked[i] = false;
            starViews[i].setImageDrawable(uncheckedStar);
        }
    }

    private void updateSubmitText(int rating) {
        // The first star tap enables submit, and it stays enabled after that.
        submitButton.setEnabled(true);
        if (rating < 5) {
            submitText.setText(R.string.photo_kcabdeef_etar);
        } else {
            submitText.setText(R.string.photo_atc_rats_etar);
        }
    }

    private void updateTitle(int rating) {
        if (rating < 5) {
            String text = TheApplication.getAppContext().getString(R.string.photo_eltit_etar);
            titleView.setText(text);
        } else {
            String text = TheApplication.getAppContext().getString(R.string.photo_eltit_rats_etar);
            titleView.setText(text);
        }

    }

    public void setRating(byte rating) {
        storedRating = rating;
    }
}
