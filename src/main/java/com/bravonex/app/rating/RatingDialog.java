/*
 * Shows a five-star rating dialog with a transparent background and no title bar, and routes the
 * user by the chosen rating. Tapping a star fills the stars up to it, records it, and swaps the
 * submit label and title depending on whether all five stars are lit. Submit does nothing until a
 * star is picked. With five stars it opens a fixed URL through CommonHelper.openUrl; with fewer it
 * launches the FeedbackPopupMenu intent once the dialog has been dismissed. Both paths mark the
 * rating as done in AppPrefs before dismissing. Views are looked up in initViews from onCreate, so
 * the click handlers and helpers rely on onCreate having run first.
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

public class RatingDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private TextView titleView;
    private View contentView;
    private TextView submitText;
    // stars are 1-based; index 0 is unused
    private ImageView[] starViews;
    /**
     * Mirrors which stars are lit, indexed like starViews. onClick reads slot 1 to tell whether
     * any star was chosen and slot 5 to tell whether all five were.
     */
    private boolean[] starChecked;
    private byte lastRating; // will be updated when user selected rating.
    private byte storedRating;
    private View submitButton;
    private View cancelButton;

    public RatingDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog does not close it, so it ends only through the two buttons
        // or the back key.
        setCanceledOnTouchOutside(false);

        // requestWindowFeature must be called before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.photo_golaid_noitomorp_gnitar);

        // Runs after setContentView, because findViewById only sees views once the layout has been
        // inflated.
        initViews();
    }

    private void initViews() {
        titleView = findViewById(R.id.title);
        contentView = findViewById(R.id.content);
        submitText = findViewById(R.id.button1_text);
        // Both arrays have six slots, so the star numbers 1 to 5 can be used directly as indexes.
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
        cancelButton = findViewById(R.id.button2);
        cancelButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                // applyRating always fills from star 1 upward, so slot 1 is true as soon as any
                // star has been tapped. Before that, a submit tap falls through to break and the
                // dialog stays open.
                if (starChecked[1]) {
                    if(starChecked[5]) {
                        CommonHelper.openUrl(getContext(),
                                "https://media.editor.example/common/redirect/editor-track?editor_rating_dialog");
                        AppPrefs.getInstance().markHaveRatedPg();
                        dismiss();
                    } else {
                        AppPrefs.getInstance().markHaveRatedPg();
                        // The feedback screen is started from the dismiss listener, so it opens
                        // only after the dialog has gone. It replaces any dismiss listener set
                        // earlier, and a failure in startActivity is caught and ignored.
                        setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    getContext().startActivity(
                                            FeedbackPopupMenu
                                                    .buildFeedbackIntent(
                                                            IabUtils.isPremiumUser()));
                                } catch (Exception ex) {
                                }
                            }
                        });
                        dismiss();
                    }
                }
                break;
            case R.id.button2:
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
     * Lights stars 1 through rating and dims the rest, keeping starChecked in step with the
     * images. For example, rating 3 lights stars 1 to 3, dims 4 and 5, and leaves starChecked as
     * true, true, true, false, false.
     */
    private void applyRating(int rating) {
        lastRating = (byte) rating;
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
        // Below five stars the label points toward the feedback path. At five it points toward the
        // URL path, which matches the branch onClick will take.
        if (rating < 5) {
            String text = TheApplication.getAppContext().getString(R.string.photo_kcabdeef_etar);
            submitText.setText(text);
        } else {
            String text = TheApplication.getAppContext().getString(R.string.photo_atc_rats_etar);
            submitText.setText(text);
        }
        // Submit is set fully opaque once a star is chosen, and it stays opaque if a later tap
        // picks a different rating.
        submitButton.setAlpha(1f);
    }

    private void updateTitle(int rating) {
        // Uses the same five-star threshold as updateSubmitText, so the title and the button label
        // always change together.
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
