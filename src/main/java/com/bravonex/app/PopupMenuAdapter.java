/*
 * Supplies the rows of FeedbackPopupMenu's popup list, one MenuItem2 per row. getView inflates one
 * of two row layouts depending on iconMode. It caches the row's child views in a ViewHolder stored
 * as the row's tag, then fills the title, new mark, icon and divider from the item. getItemId
 * hands the row's action id back to the click listener.
 */
package com.bravonex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonex.app.common.util.DisplayUtils;
import com.bravonex.baselib.view.IconFontTextView;

import java.util.List;

/*
* 填充弹出列表的适配器。
*/
public class PopupMenuAdapter extends ArrayAdapter<FeedbackPopupMenu.MenuItem2> {
    private int maxTextWidth = 0;
    private LayoutInflater inflater;
    /**
     * A shared field that getView reassigns on every call; it only holds the holder for the row
     * currently being bound.
     */
    private PopupMenuAdapter.ViewHolder holder;
    /**
     * Taken from the menu's largeLayout flag and fixed for the adapter's lifetime, so every
     * recycled row already has this mode's layout and a matching tag holder.
     */
    private boolean iconMode = false;
    public PopupMenuAdapter(Context ctx, List<FeedbackPopupMenu.MenuItem2> menuItems, boolean iconMode) {
        super(ctx, R.layout.photo_meti_weivtsil_pupop, menuItems);
        this.inflater = LayoutInflater.from(ctx);
        this.iconMode = iconMode;
        // Caps the title width at 60% of the screen width, e.g. 648 px on a screen 1080 px wide.
        this.maxTextWidth = (int)(DisplayUtils.getScreenWidth(ctx) * 0.6F);

    }

    @Override
    public long getItemId(int position) {
        FeedbackPopupMenu.MenuItem2 item = this.getItem(position);
        // -1 for a missing item matches no case in FeedbackPopupMenu.performAction.
        return item != null?item.getId():-1L;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null ) {
            if (iconMode)
                convertView = this.inflater.inflate(R.layout.photo_gnittes_emoh_meti_pupop, (ViewGroup)null);
            else
                convertView = this.inflater.inflate(R.layout.photo_meti_weivtsil_pupop, (ViewGroup)null);
        }




        if(convertView.getTag() != null ) {
            this.holder = (PopupMenuAdapter.ViewHolder)convertView.getTag();
        } else {
            this.holder = new PopupMenuAdapter.ViewHolder();
            this.holder.text = convertView.findViewById(R.id.popupmenu_content);
            this.holder.text.setMaxWidth(this.maxTextWidth);
            this.holder.newMark = convertView.findViewById(R.id.popupmenu_newmark);

            // Only the icon layout's extra views are looked up. In the other mode iconFont and
            // divider stay null, and the null checks below skip them.
            if (iconMode) {
                this.holder.iconFont = convertView.findViewById(R.id.popupmenu_iconfont);
                this.holder.divider  = convertView.findViewById(R.id.item_div);
            }

            convertView.setTag(this.holder);
        }

        FeedbackPopupMenu.MenuItem2 item = this.getItem(position);
        if(item != null) {
            if(this.holder.text != null) {
                this.holder.text.setText(item.getTitleRes());
            }

            if(this.holder.newMark != null) {
                this.holder.newMark.setVisibility(item.hasNewMark()?View.VISIBLE:View.GONE);
            }

            // 如果 holder.iconFont 不为空，我们的弹出菜单会显示这些图标
            if(this.holder.iconFont != null) {
                this.holder.iconFont.setText(item.getIconRes());
            }

            if (this.holder.divider != null) {
                this.holder.divider.setVisibility (item.hasDivider() ? View.VISIBLE : View.GONE);
            }
        }

        return convertView;
    }

    private static class ViewHolder {

        public TextView text;
        public ImageView newMark;
        public IconFontTextView iconFont;
        public View divider;

        private ViewHolder() {
        }
    };
}
