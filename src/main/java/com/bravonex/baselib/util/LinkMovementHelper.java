package com.bravonex.baselib.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes the links of text views clickable and hands a tapped link's URL to a listener first; a
 * link the listener does not take opens as usual.
 */
public class LinkMovementHelper extends LinkMovementMethod {
    private OnLinkClickListener onLinkClickListener;

    public static LinkMovementHelper attach(TextView[] views) {
        LinkMovementHelper helper = new LinkMovementHelper();
        for (TextView view : views) {
            view.setMovementMethod(helper);
        }
        return helper;
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        onLinkClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && onLinkClickListener != null) {
            Layout layout = widget.getLayout();
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0 && onLinkClickListener.onLinkClick(widget, links[0].getURL())) {
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public interface OnLinkClickListener {
        /** True when the listener took the link. */
        boolean onLinkClick(TextView view, String url);
    }
}
