/*
 * Shows a fixed list of strings as a ListView inside a PopupWindow dropped from an anchor view,
 * and reports each tap as the row position plus a caller-supplied id. The first showAt call builds
 * the window, adapter and estimated height, and later calls reuse them. showAt then shifts the
 * offsets until the popup fits the anchor's visible window frame. It either shows the popup below
 * the anchor or, when openUpward is 1, moves it above after the first layout. onItemClick passes
 * the menuId recorded by the latest showAt to the listener and then closes the popup.
 */
package com.bravonex.baselib.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravonex.baselib.R;
import com.bravonex.baselib.common.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu implements AdapterView.OnItemClickListener {

    private Context context;
    private String[] items;
    private PopupWindow popupWindow;
    private MenuItemSelectedListener itemSelectedListener;
    private MenuAdapter adapter;
    private int popupWidth;
    private int popupHeight;
    /**
     * Set by every showAt call and passed as the second listener argument. It stays -1 until the
     * first showAt.
     */
    private int menuId = -1;
    /**
     * Zero means no color was chosen, and the adapter's color is left untouched.
     */
    private int textColor = 0;
    /**
     * Zero selects one background and divider pair for the window, and any other value selects the
     * other. The adapter inflates one row layout for 0 and another for 1.
     */
    private int style;
    /**
     * A value of 1 places the popup above the anchor. showAt can reset this to 0, and the reset
     * lasts for all later calls.
     */
    private int openUpward; 
    private PopupWindow.OnDismissListener dismissListener;

    public PopupMenu(Context context, String[] items) {
        this(context, items, 0);
    }

    public PopupMenu(Context context, String[] items, int style) {
        this(context, items, style, 0);
    }

    public interface MenuItemSelectedListener {
        void onItemSelected(int itemID, int id);
    }

    /**
     * Only the array reference is stored, so its contents are read when the window is first built,
     * not here.
     */
    public PopupMenu(Context context, String[] items, int style, int openUpward) {
        this.context = context;
        if (items == null || items.length <= 0) {
            throw new IllegalArgumentException("MenuArray must more than 0");
        }
        this.items = items;
        this.style = style;
        this.openUpward = openUpward;
    }


    public void setOnItemSelectedListener(MenuItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    /**
     * This only takes effect if called before the first show, because the ListView is bound once.
     * The menu items are appended after any rows the adapter already holds.
     */
    public void setAdapter(MenuAdapter adapter) {
        this.adapter = adapter;
    }

    /** init PopupWindow */
    private PopupWindow createPopupWindow(int popupWidth) {
        // Kept for the horizontal fit loop in showAt.
        this.popupWidth = popupWidth;
        
        ListView listView = new ListView(context);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setVerticalScrollBarEnabled(false);
        listView.setFastScrollEnabled(false);
        // A cache color hint of 0 keeps list scrolling from painting an opaque fill over the
        // custom window background.
        listView.setCacheColorHint(0);
        
        popupWindow = new PopupWindow(listView,
                this.popupWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        DialogUtils.setupPopupWindow(popupWindow);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // With clipping disabled, the window may extend past the screen edges instead of being
        // pushed inside them.
        popupWindow.setClippingEnabled(false);
        if (dismissListener!=null) {
            popupWindow.setOnDismissListener(dismissListener);
        }
        if (style == 0) {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.photo_etihw_unempop_gb));
            listView.setDivider(context.getResources().getDrawable(R.color.photo_yalg_redivid));
        } else {
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.photo_kcalb_unempop_gb));
            listView.setDivider(context.getResources().getDrawable(R.color.photo_roloc_redivid_weivtsil));
        }
        // Items are appended on every call here, but showAt calls this only while popupWindow is
        // null, so each item is added once.
        if (adapter == null) {
            adapter = new MenuAdapter(context, style);
        }
        if (textColor != 0) {
            adapter.setTextColor(textColor);
        }
        for (String item : items) {
            adapter.addItem(item);
        }
        
        listView.setDividerHeight(2);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // ListView measured with an UNSPECIFIED height reports roughly one row's height plus
        // padding, not the whole list. For example, 3 items with 48px rows and a 2px divider give
        // popupHeight = 3 * 50 = 150.
        listView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int itemHeight = listView.getMeasuredHeight();
        popupHeight = adapter.getCount() * (listView.getDividerHeight() + itemHeight);

        return popupWindow;
    }

    /** show popupWindow */
    public void show(View view, int id, int x, int y) {
        // The dimension-resource width matters only on the first call, when the window is created.
        showAt(view, id, x, y, context.getResources().getDimensionPixelSize(R.dimen.photo_htdiw_unempupop));
    }


    /**
     * The window is created on the first call only, so the popupWidth of later calls is ignored. A
     * null anchor shows nothing but still updates menuId.
     */
    public void showAt(final View anchor, int id, int xOffset, int yOffset, int popupWidth) {
        if (popupWindow == null) {
            popupWindow = createPopupWindow(popupWidth);
        }
        if(anchor != null) {
            int anchorWidth = anchor.getWidth();
            final int anchorHeight = anchor.getHeight();
            Rect anchorRect = new Rect();
            Rect windowRect = new Rect();
            anchor.getGlobalVisibleRect(anchorRect);
            anchor.getWindowVisibleDisplayFrame(windowRect); 
            // Feed the fit loops below. For example, with left 900, popupWidth 300, window right
            // 1080 and anchor width 200, xOffset drops by 50 at a time: 1200, 1150 and 1100 all
            // exceed 1080, so it stops at -150, which gives 1050.
            int bottom = anchorRect.bottom;
            int left = anchorRect.left;
            int visibleAnchorHeight = anchorRect.bottom - anchorRect.top;
            
            // For example, with popupHeight 150, an anchor whose visible top is at 250 (less than
            // 300) forces downward opening.
            if (anchorRect.top < popupHeight * 2) {
                this.openUpward = 0;
            }
            // When part of the anchor is clipped, the hidden height is added so the fit test uses
            // the anchor's full bottom edge. For example, an anchor 100px tall with 60px visible
            // moves bottom down by 40.
            if (openUpward == 0 && visibleAnchorHeight < anchorHeight) {
                bottom += anchorHeight - visibleAnchorHeight;
            }
            
            /* shift left while the popup would pass the right edge of the window */
            while (left + xOffset + this.popupWidth > windowRect.right) {
                // Each step moves left by a quarter of the anchor width, and by at least 1 pixel
                // so narrow anchors still make progress.
                xOffset -= Math.max(1, anchorWidth / 4);
            }
            // The upward position needs the content's real height, which is only known after
            // layout, so a one-shot layout listener repositions the window. Meanwhile
            // showAsDropDown below uses the caller's yOffset unchanged. For example, an anchor of
            // 100 and content of 150 give yOffset = -(100 + 187) = -287.
            if (openUpward == 1) {
                final View contentView = popupWindow.getContentView();
                if (contentView != null) {
                    ViewTreeObserver observer = contentView.getViewTreeObserver();
                    // Copied to a final local because the anonymous listener cannot capture
                    // xOffset, which the loop above reassigns.
                    final int x = xOffset;
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int yOffset = -(anchorHeight + (int) (contentView.getHeight() * 1.25F));
                            popupWindow.update(anchor, x, yOffset, popupWindow.getWidth(), popupWindow.getHeight());
                            // Removing the listener after its first run keeps later layout passes
                            // from moving the window again.
                            contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    });
                }
            } else {
                /* shift up while the popup would pass the bottom edge of the window */
                while (bottom + yOffset + popupHeight > windowRect.bottom) {
                    // Each step moves up by a quarter of the anchor height, and by at least 1
                    // pixel so short anchors still make progress.
                    yOffset -= Math.max(1, anchorHeight / 4);
                }
            }
            // In the downward case, for example, bottom 1700, popupHeight 150, window bottom 1800
            // and anchor height 80 step yOffset by -20 until 1790 fits, which gives -60.
            popupWindow.showAsDropDown(anchor, xOffset, yOffset);
            
        }
        // Recorded even when the anchor is null, so the next tap reports this id.
        this.menuId = id;
    }

    public void dismiss() {
        // Does nothing before the first show or while the popup is already hidden.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (itemSelectedListener != null) {
            // Position is the row index in the adapter, which matches the items index only when
            // the adapter started empty.
            itemSelectedListener.onItemSelected(position, menuId);
        }
        // Runs after the listener returns, so the popup closes whether or not a listener is set.
        dismiss();
    }

    /** init the PopupWindow of ListView Adapter */
    public static class MenuAdapter extends BaseAdapter {
        /**
         * Holds row strings in the order they were added. Each row's id is simply its position.
         */
        private Context context;
        private List<String> items;
        private int textColor = 0;
        private int style;

        public MenuAdapter(Context context, int style) {
            this.context = context;
            items = new ArrayList<String>();
            this.style = style;
        }
        
        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public void addItem(String item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its inflated layout, and a new one is inflated only when none
            // is supplied.
            if (convertView == null) {
                switch (style) {
                case 0:
                    convertView = LayoutInflater.from(context).
                    inflate(R.layout.photo_smeti_kcalb_pupop, parent,false);
                    break;
                case 1:
                    convertView = LayoutInflater.from(context).
                    inflate(R.layout.photo_smeti_etihw_pupop, parent,false);
                    break;
                default:
                    break;
                }   
            }
            // A null item skips binding, so a recycled row keeps its previous text and color.
            String item = items.get(position);
            if (convertView != null && item != null) {
                
                TextView textView = convertView.findViewById(R.id.popup_item);
                // Applied only when a color was set. Otherwise the layout's own text color stays.
                if (textColor != 0) {
                    textView.setTextColor(textColor);
                }
                textView.setText(item);
            }
            return convertView;
        }
    }

}
