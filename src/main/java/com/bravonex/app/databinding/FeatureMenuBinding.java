/*
 * A plain view binding, not a ViewDataBinding: it resolves eleven required child views of a
 * ConstraintLayout root by id and keeps them in final fields. inflate builds the layout,
 * optionally adds it to the parent and then delegates to bind, which can also be used on an
 * already inflated view. bind checks each id in turn and builds the object only when all are
 * present, so a returned instance never holds a null field. The views are looked up once, with no
 * dirty tracking or rebinding.
 */
package com.bravonex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bravonex.app.R;
import com.bravonex.baselib.view.IconFontTextView;

/**
 * A view binding class for the views in photo_wen_niam_egapemoh_tnemgarf.xml.
 */
public final class FeatureMenuBinding {
  /**
   * The root view of the layout.
   */
  private final ConstraintLayout rootView;

  public final CardView editCard;

  public final CardView gridCard;

  public final FrameLayout editFrame;

  public final FrameLayout gridFrame;

  public final ImageView gridIcon;

  public final ImageView editIcon;

  public final LinearLayout multiLayout;

  public final LinearLayout posterLayout;

  public final LinearLayout scrapbookLayout;

  /**
   * Found through R.id.main_feature_settings as an IconFontTextView.
   */
  public final IconFontTextView featureSettingsText;

  /**
   * Looked up through id tvStore as an ImageView, so that view in the layout must be an ImageView
   * or a subclass, or the assignment in bind throws ClassCastException.
   */
  public final ImageView storeIcon;

  private FeatureMenuBinding(ConstraintLayout rootView, CardView editCard,
      CardView gridCard, FrameLayout editFrame, FrameLayout gridFrame,
      ImageView gridIcon, ImageView editIcon, LinearLayout multiLayout,
      LinearLayout posterLayout, LinearLayout scrapbookLayout,
      IconFontTextView featureSettingsText, ImageView storeIcon) {
    this.rootView = rootView;
    this.editCard = editCard;
    this.gridCard = gridCard;
    this.editFrame = editFrame;
    this.gridFrame = gridFrame;
    this.gridIcon = gridIcon;
    this.editIcon = editIcon;
    this.multiLayout = multiLayout;
    this.posterLayout = posterLayout;
    this.scrapbookLayout = scrapbookLayout;
    this.featureSettingsText = featureSettingsText;
    this.storeIcon = storeIcon;
  }

  /**
   * Returns the same view that was passed to bind, as a ConstraintLayout.
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FeatureMenuBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout params while returning the
    // inflated root itself rather than parent; addView below then attaches it exactly once.
    View root = inflater.inflate(R.layout.photo_wen_niam_egapemoh_tnemgarf, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  public static FeatureMenuBinding bind(View rootView) {
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that
    // failed: if cvGrid is absent, id is R.id.cvGrid when control reaches the throw, and the later
    // ids are never checked.
    missingId: {
      id = R.id.cvEdit;
      CardView editCard = rootView.findViewById(id);
      if (editCard == null) {
        break missingId;
      }

      id = R.id.cvGrid;
      CardView gridCard = rootView.findViewById(id);
      if (gridCard == null) {
        break missingId;
      }

      id = R.id.flEdit;
      FrameLayout editFrame = rootView.findViewById(id);
      if (editFrame == null) {
        break missingId;
      }

      id = R.id.flGrid;
      FrameLayout gridFrame = rootView.findViewById(id);
      if (gridFrame == null) {
        break missingId;
      }

      id = R.id.flGrid_icon;
      ImageView gridIcon = rootView.findViewById(id);
      if (gridIcon == null) {
        break missingId;
      }

      id = R.id.func_edit_icon;
      ImageView editIcon = rootView.findViewById(id);
      if (editIcon == null) {
        break missingId;
      }

      id = R.id.llMulti;
      LinearLayout multiLayout = rootView.findViewById(id);
      if (multiLayout == null) {
        break missingId;
      }

      id = R.id.llPoster;
      LinearLayout posterLayout = rootView.findViewById(id);
      if (posterLayout == null) {
        break missingId;
      }

      id = R.id.llScrapbook;
      LinearLayout scrapbookLayout = rootView.findViewById(id);
      if (scrapbookLayout == null) {
        break missingId;
      }

      id = R.id.main_feature_settings;
      IconFontTextView featureSettingsText = rootView.findViewById(id);
      if (featureSettingsText == null) {
        break missingId;
      }

      id = R.id.tvStore;
      ImageView storeIcon = rootView.findViewById(id);
      if (storeIcon == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a view of another type throws
      // ClassCastException.
      return new FeatureMenuBinding((ConstraintLayout) rootView, editCard, gridCard, editFrame,
          gridFrame, gridIcon, editIcon, multiLayout, posterLayout, scrapbookLayout,
          featureSettingsText, storeIcon);
    }
    // getResourceName turns the numeric id into its resource name for the message; a missing view
    // always ends in this NullPointerException, never in a null return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
