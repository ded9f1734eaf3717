/*
 * A dialog fragment that shows updated GDPR terms as two swipeable pages, each an HTML description
 * with clickable links. A title and a radio-group step indicator change with the selected page.
 * The accept button calls acceptTerms, and a back key release schedules a restart instead. The
 * title's minimum line count is set from the longest of the two titles. The ResizeViewPager is
 * given each instantiated page and, on selection, the page to measure.
 */
package com.bravonex.app.gdpr;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravonex.app.R;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.util.LinkMovementHelper;
import com.bravonex.baselib.view.ResizeViewPager;

import java.util.ArrayList;
import java.util.List;

public class GdprTermsUpdateDialog extends AbstractGdprTermsUpdateDialog implements View.OnClickListener {

	/**
	 * Both arrays are indexed by page position and must stay as long as the two pages that
	 * RulesPagerAdapter builds.
	 */
	private static final int[] titleResIds = new int[] {
		R.string.photo_1eltit_etadpu_smret_rpdg,
		R.string.photo_2eltit_etadpu_smret_rpdg,
	};
	
	private static final int[] descriptionResIds = new int[] {
		R.string.photo_1noitpircsed_etadpu_smret_rpdg,
		R.string.photo_2noitpircsed_etadpu_smret_rpdg,
	};
	
	private TextView titleView;
	
	private RadioGroup stepIndicator;
	
	private ResizeViewPager stepPager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// The style must be set before super builds the dialog, or it will not apply to it.
    	setStyle(STYLE_NO_FRAME,R.style.Theme_Dialog);
    	return super.onCreateDialog(savedInstanceState);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutId = R.layout.photo_etadpu_smret_rpdg_tnemgarf;
		View view = inflater.inflate(layoutId, container);
		initViews(view);

		return view;
	}

	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs once the view exists, because it reads the title view's text size.
		adjustTitleMinLines();
	}

	private void initViews(View parentView) {
		titleView = parentView.findViewById(R.id.gdpr_title);
        
		// Initialize rules pager.
		stepPager = parentView.findViewById(R.id.gdpr_step_pager);
		stepPager.setAdapter(new RulesPagerAdapter(getContext(), getLinkClickListener()));
		stepPager.addOnPageChangeListener(new PageChangeListener());
		
		// Initialize step indicator.
		stepIndicator = parentView.findViewById(R.id.gdpr_step_indicator);
		
		TextView okView = parentView.findViewById(R.id.gdpr_btn_accept);
		okView.setOnClickListener(this);
		
		// Only the back key's release is consumed and turned into scheduleRestart. Every other key
		// event returns false and gets default handling.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK &&
						event.getAction() == KeyEvent.ACTION_UP) {
					scheduleRestart();
					return true;
				}
				
				return false;
			}
		});
	}
    
	private void adjustTitleMinLines() {
		int maxLines = 0;
		
		TextPaint paint = new TextPaint();
		paint.setTextSize(titleView.getTextSize());
		
		Resources resources = TheApplication.getAppContext().getResources();
		// The line width is one dimension minus four times another; for example, 640 px and 40 px
		// give 480 px.
		int expectWidth = resources.getDimensionPixelSize(R.dimen.photo_023pd_bilduolc) -
				resources.getDimensionPixelOffset(R.dimen.photo_02pd_bilduolc) * 4;
		for (int i = 0; i < titleResIds.length; i++) {
			String title = getContext().getString(titleResIds[i]);
			// Each title is laid out at that width with padding included, and the largest line
			// count wins. For example, titles of one and three lines give a minimum of 3.
			StaticLayout titleLayout = new StaticLayout(title, paint, Math.round(expectWidth), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			if (maxLines < titleLayout.getLineCount()) {
				maxLines = titleLayout.getLineCount();
			}
		}
		
		titleView.setMinLines(maxLines);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gdpr_btn_accept) {
			acceptTerms();
		} 
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (stepIndicator != null) {
				// This relies on the indicator having a child for each page position; checking
				// that child's id selects only that radio.
				stepIndicator.check(stepIndicator.getChildAt(position).getId());
			}
			
			if (titleView != null) {
				titleView.setText(getResources().getString(titleResIds[position]));
			}
			
			if (stepPager != null) {
				stepPager.setMeasurePage(position);
			}
		}
	}
	
	private class RulesPagerAdapter extends PagerAdapter {

		private List<View> pageViews;
		
		public RulesPagerAdapter(Context context,
				LinkMovementHelper.OnLinkClickListener callback) {
			this.pageViews = new ArrayList<View>();
			// Both pages are built up front to match the resource arrays, and the same views are
			// reused across instantiate and destroy rather than inflated again.
			for (int i = 0; i < 2; i++) {
				TextView rulesView = LayoutInflater.from(context).inflate(R.layout.photo_tnetnoc_elur_rpdg, null).findViewById(R.id.gdpr_rules_desc);
				String description = getResources().getString(descriptionResIds[i]);
		        // API 24 and later take FROM_HTML_MODE_LEGACY; older releases fall back to the
		        // one-argument fromHtml.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		        	rulesView.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
		        } else {
		        	rulesView.setText(Html.fromHtml(description));
		        }
		        
		        LinkMovementHelper.attach(new TextView[]{rulesView}).setOnLinkClickListener(callback);
		        pageViews.add(rulesView);
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pageViews.get(position);
			// The same View object is added back each time, so destroyItem must remove it first.
			// isViewFromObject works because the page view itself is the key object.
			container.addView(page);
			
			if (stepPager != null) {
				stepPager.addPageView(page, position);
			}
			return page;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
}
