/*
 * Shows a horizontally scrolling strip of template thumbnails from one of two groups and reports
 * the chosen template to a listener. thumbDrawables and thumbRaws are parallel tables indexed by
 * group and position, so the thumbnail built from thumbDrawables[g][i] reports thumbRaws[g][i],
 * and -1 means nothing is selected. Each group remembers its own selection in selectedIndexes, so
 * switching groups rebuilds the strip and restores that group's mark. setOnTemplateClipListener
 * must be called before setThumbsGroup or any click, because those use the listener without a null
 * check.
 */
package com.bravonex.imagelib.freecrop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bravonex.imagelib.R;

import java.util.ArrayList;
import java.util.List;

public class TemplateClipView extends HorizontalScrollView implements View.OnClickListener
{
    // ---------- EVENT INTERFACE ----------
    public interface OnTemplateClipListener 
    {
        /**
         * rid is a raw resource id from thumbRaws, or -1 when the selection is cleared.
         */
        public void onTemplateChanged(int rid);

        /**
         * While this returns true, onClick ignores thumbnail taps.
         */
        public boolean isBusy();
    }
    private Context context;
    /**
     * Index into the outer arrays of both tables and into selectedIndexes.
     */
    private int currentGroup = 0;
    /**
     * Group whose thumbnails are currently built; -1 forces the next setThumbsGroup to rebuild.
     */
    private int lastGroup = -1;
    private OnTemplateClipListener listener;
    /**
     * Thumbnail views in strip order, so a position from selectedIndexes or from a view tag
     * indexes this list directly.
     */
    private List<View> thumbViews = new ArrayList<View>();
    private Handler handler = new Handler();
    /**
     * Selected position for each group, -1 for none; its length of two matches the two groups in
     * the tables.
     */
    private int[] selectedIndexes = null;
    private View panelView;
    private LayoutInflater inflater;
    /**
     * Must keep the same shape as thumbRaws, position for position: 20 entries in group 0 and 12
     * in group 1.
     */
    public int[][] thumbDrawables = {
            {   R.drawable.photo_1_pilc_bilegami_ppadior,
                R.drawable.photo_2_pilc_bilegami_ppadior,
                R.drawable.photo_3_pilc_bilegami_ppadior,
                R.drawable.photo_4_pilc_bilegami_ppadior,
                R.drawable.photo_5_pilc_bilegami_ppadior,
                R.drawable.photo_6_pilc_bilegami_ppadior,
                R.drawable.photo_7_pilc_bilegami_ppadior,
                R.drawable.photo_8_pilc_bilegami_ppadior,
                R.drawable.photo_9_pilc_bilegami_ppadior,
                R.drawable.photo_01_pilc_bilegami_ppadior, 
                R.drawable.photo_11_pilc_bilegami_ppadior, 
                R.drawable.photo_21_pilc_bilegami_ppadior, 
                R.drawable.photo_31_pilc_bilegami_ppadior, 
                R.drawable.photo_41_pilc_bilegami_ppadior, 
                R.drawable.photo_51_pilc_bilegami_ppadior, 
                R.drawable.photo_61_pilc_bilegami_ppadior, 
                R.drawable.photo_71_pilc_bilegami_ppadior, 
                R.drawable.photo_81_pilc_bilegami_ppadior, 
                R.drawable.photo_91_pilc_bilegami_ppadior, 
                R.drawable.photo_02_pilc_bilegami_ppadior, 
            },
            
            {   R.drawable.photo_12_pilc_bilegami_ppadior,
                R.drawable.photo_22_pilc_bilegami_ppadior,
                R.drawable.photo_32_pilc_bilegami_ppadior,
                R.drawable.photo_42_pilc_bilegami_ppadior,
                R.drawable.photo_52_pilc_bilegami_ppadior,
                R.drawable.photo_62_pilc_bilegami_ppadior,
                R.drawable.photo_72_pilc_bilegami_ppadior,
                R.drawable.photo_82_pilc_bilegami_ppadior,
                R.drawable.photo_92_pilc_bilegami_ppadior, 
                R.drawable.photo_03_pilc_bilegami_ppadior, 
                R.drawable.photo_13_pilc_bilegami_ppadior, 
                R.drawable.photo_23_pilc_bilegami_ppadior, 
            },
    };

    /**
     * The entry at the selected position is the value onTemplateChanged receives.
     */
    public int[][] thumbRaws = {
            {   R.raw.photo_1_gvs,
                R.raw.photo_2_gvs,
                R.raw.photo_3_gvs,
                R.raw.photo_4_gvs,
                R.raw.photo_5_gvs,
                R.raw.photo_6_gvs,
                R.raw.photo_7_gvs, 
                R.raw.photo_8_gvs, 
                R.raw.photo_9_gvs, 
                R.raw.photo_01_gvs, 
                R.raw.photo_11_gvs, 
                R.raw.photo_21_gvs, 
                R.raw.photo_31_gvs, 
                R.raw.photo_41_gvs, 
                R.raw.photo_51_gvs, 
                R.raw.photo_61_gvs, 
                R.raw.photo_71_gvs, 
                R.raw.photo_81_gvs, 
                R.raw.photo_91_gvs, 
                R.raw.photo_02_gvs, 
            },
            
            {   R.raw.photo_12_gvs, 
                R.raw.photo_22_gvs, 
                R.raw.photo_32_gvs, 
                R.raw.photo_42_gvs, 
                R.raw.photo_52_gvs, 
                R.raw.photo_62_gvs, 
                R.raw.photo_72_gvs, 
                R.raw.photo_82_gvs, 
                R.raw.photo_92_gvs, 
                R.raw.photo_03_gvs, 
                R.raw.photo_13_gvs, 
                R.raw.photo_23_gvs, 
            },
    };

    /**
     * Both constructors inflate the panel and create selectedIndexes, which every other method
     * relies on.
     */
    public TemplateClipView(Context context) 
    {
        this(context, null);
    }

    public TemplateClipView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.context = context;

        inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because the third argument is true, the layout is attached as a child and inflate
        // returns this view itself, so panelView lookups search this view.
        panelView = inflater.inflate(R.layout.photo_weiv_etalpmet_bilegami_ppadior, this, true);

        this.selectedIndexes = new int[2];
        selectedIndexes[0] = -1;
        selectedIndexes[1] = -1;
    }

    public void setOnTemplateClipListener(Fragment fragment) 
    {
        // Fails fast with ClassCastException when the fragment does not implement
        // OnTemplateClipListener.
        if (!(fragment instanceof OnTemplateClipListener)) 
        {
            throw new ClassCastException(fragment.toString()
                    + " must implemenet ImageEditFreeCropFragment.OnTemplateClipListener");
        }
        listener = (OnTemplateClipListener) fragment;
    }

    public void resetGroup()
    {
        // Makes the next setThumbsGroup rebuild even for the group already shown, which restores
        // its mark instead of clearing it.
        lastGroup = -1;
    }

    public void setThumbsGroup(int group)
    {        
        // Asking again for the group on screen acts as a deselect: the mark is hidden, the
        // listener gets -1 and the group's stored selection is dropped.
        if (lastGroup == group)
        {
            if (this.selectedIndexes[currentGroup] != -1 && !this.thumbViews.isEmpty())
            {
                ((ImageView) thumbViews.get(this.selectedIndexes[currentGroup]).findViewById(R.id.gridselected))
                        .setVisibility(View.GONE);
                listener.onTemplateChanged(-1);
                this.selectedIndexes[currentGroup] = -1;
            }
            return;
        }

        // currentGroup must be set before buildThumbs reads the tables, and lastGroup is updated
        // only after building.
        currentGroup = group;
        clearThumbs();
        buildThumbs();
        lastGroup = currentGroup;
    }

    public void clearThumbs() 
    {
        ViewGroup thumbPanel = (ViewGroup) panelView.findViewById(R.id.thumb_panel);
        thumbPanel.removeAllViews();

        // Locked like the other changes to thumbViews.
        synchronized (thumbViews) 
        {
            thumbViews.clear();
        }
    }

    private void buildThumbs() 
    {
        final ViewGroup thumbPanel = (ViewGroup) panelView.findViewById(R.id.thumb_panel);
        // Each thumbnail is a square of this size.
        final int imgWidth = (int) getResources().getDimension(R.dimen.photo_meti_tuoyal_lianbmuht);

        int[] thumbDrawable = thumbDrawables[currentGroup];
        final int count = thumbDrawable.length;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imgWidth, imgWidth);

        synchronized (thumbViews) 
        {
            for (int i = 0; i < count; i++) 
            {
                // Inflated without a parent; its size comes from the shared params applied below.
                View thumb = inflater.inflate(R.layout.photo_meti_lianbmuht_bilegami_ppadior, null);
                ImageView image = (ImageView) thumb.findViewById(R.id.bgthumb);

                try
                {
                    image.setImageBitmap(((BitmapDrawable) context.getResources().getDrawable(thumbDrawable[i])).getBitmap());
                }
                catch (OutOfMemoryError e)
                {
                    // On OutOfMemoryError the bitmap is requested once more after asking for
                    // garbage collection; a second failure is not caught here.
                    System.gc();
                    System.gc();                    
                    image.setImageBitmap(((BitmapDrawable) context.getResources().getDrawable(thumbDrawable[i])).getBitmap());
                    e.printStackTrace();
                }

                thumb.setLayoutParams(params);
                // onClick reads this position back to find the thumbnail and its raw id.
                thumb.setTag(i);
                thumbPanel.addView(thumb);
                thumb.setOnClickListener(this);

                thumbViews.add(thumb);
            }

            // Restores this group's earlier selection and reports it, or reports -1, so the
            // listener learns the state after every rebuild.
            if (this.selectedIndexes[currentGroup] != -1)
            {
                ((ImageView) thumbViews.get(this.selectedIndexes[currentGroup]).findViewById(R.id.gridselected))
                        .setVisibility(View.VISIBLE);

                int[] rids = thumbRaws[currentGroup];
                listener.onTemplateChanged(rids[this.selectedIndexes[currentGroup]]);   
            }
            else
            {
                listener.onTemplateChanged(-1);   
            }
        }
        
        // Runs 50 ms later, after the new thumbnails have had a chance to be laid out, so getLeft
        // gives the selected one's position in the strip; with no selection the strip scrolls back
        // to the start.
        handler.postDelayed(new Runnable() 
        {
            @Override
            public void run() 
            {
                synchronized (thumbViews) 
                {
                    // The size check skips the scroll when a stored position lies past the current
                    // list.
                    if (!thumbViews.isEmpty() && selectedIndexes[currentGroup] != -1
                            && selectedIndexes[currentGroup] < thumbViews.size()) 
                    {
                        ImageView image = (ImageView) thumbViews.get(
                                selectedIndexes[currentGroup]).findViewById(R.id.gridselected);
                        ViewParent vp = image.getParent();
                        RelativeLayout thumbview = null;

                        if (vp != null) 
                        {
                            // The mark's parent is cast to RelativeLayout, so the thumbnail layout
                            // must keep the mark directly inside one.
                            thumbview = (RelativeLayout) vp;
                            TemplateClipView.this.scrollTo(thumbview.getLeft(), 0);

                        } 
                        else 
                        {
                            TemplateClipView.this.scrollTo(0, 0);
                        }

                    } 
                    else 
                    {
                        TemplateClipView.this.scrollTo(0, 0);
                    }
                }
            }
        }, 50);
    }

    // ---------- ON CLICK LISTENER ----------
    @Override
    public void onClick(View v) 
    {   
        // Taps are dropped while the listener reports busy, leaving the selection as it was.
        if (listener.isBusy()){
            return;
        }
    
        synchronized (thumbViews) 
        {
            // Position set as the tag in buildThumbs.
            int index = (Integer) v.getTag();
            int[] rids = thumbRaws[currentGroup];
            
            // Tapping the already selected thumbnail hides and then reshows the same mark, so it
            // stays selected and the listener is notified again.
            if (this.selectedIndexes[currentGroup] != -1)
            {
                ((ImageView) thumbViews.get(this.selectedIndexes[currentGroup]).findViewById(R.id.gridselected))
                .setVisibility(View.GONE);
            }
            
            ((ImageView) thumbViews.get(index).findViewById(R.id.gridselected))
                    .setVisibility(View.VISIBLE);

            // The listener is told before selectedIndexes is updated.
            listener.onTemplateChanged(rids[index]);

            this.selectedIndexes[currentGroup] = index;
        }
    }
}
