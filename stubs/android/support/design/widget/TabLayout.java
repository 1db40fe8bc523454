// Stand-in for the design library's TabLayout: a horizontal strip of tabs, one per page of a
// support-v4 ViewPager, with an indicator under the selected tab that follows the pager's scroll.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the design library's TabLayout, a HorizontalScrollView with its own tab views, this stub
 * is a LinearLayout whose children are plain, equally wide TextViews.
 */
public class TabLayout extends LinearLayout {

	public interface OnTabSelectedListener {
		void onTabSelected(Tab tab);

		void onTabUnselected(Tab tab);

		void onTabReselected(Tab tab);
	}

	public class Tab {
		private final int position;
		private final TextView view;

		Tab(int position, TextView view) {
			this.position = position;
			this.view = view;
		}

		public void select() {
			TabLayout.this.select(this);
		}
	}

	private final List<Tab> tabs = new ArrayList<Tab>();
	private final Paint indicatorPaint = new Paint();
	private OnTabSelectedListener listener;
	private ViewPager viewPager;
	private int selected = -1;
	private float indicatorPosition;

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		indicatorPaint.setColor(Color.BLACK);
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.listener = listener;
	}

	/** Makes one tab per page of the pager's adapter, titled by getPageTitle. */
	public void setupWithViewPager(ViewPager pager) {
		// Adds no page-change listener to the pager, unlike the library, so the indicator moves
		// only when setScrollPosition is called.
		viewPager = pager;
		removeAllViews();
		tabs.clear();
		selected = -1;
		PagerAdapter adapter = pager.getAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			TextView view = new TextView(getContext());
			view.setText(adapter.getPageTitle(position));
			view.setGravity(Gravity.CENTER);
			view.setTextColor(Color.BLACK);
			final Tab tab = new Tab(position, view);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tab.select();
				}
			});
			tabs.add(tab);
			addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		if (!tabs.isEmpty()) {
			select(tabs.get(pager.getCurrentItem()));
		}
	}

	public int getSelectedTabPosition() {
		return selected;
	}

	public Tab getTabAt(int position) {
		return tabs.get(position);
	}

	/** Moves the selection indicator as the pager scrolls. */
	public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
		// updateSelectedText is ignored here; the library uses it to change which tab looks
		// selected.
		indicatorPosition = position + positionOffset;
		invalidate();
	}

	private void select(Tab tab) {
		if (tab.position == selected) {
			if (listener != null) {
				listener.onTabReselected(tab);
			}
			return;
		}
		if (selected >= 0 && listener != null) {
			listener.onTabUnselected(tabs.get(selected));
		}
		selected = tab.position;
		indicatorPosition = selected;
		for (Tab each : tabs) {
			each.view.setTypeface(each == tab ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			each.view.setAlpha(each == tab ? 1f : 0.55f);
		}
		invalidate();
		if (listener != null) {
			listener.onTabSelected(tab);
		}
		if (viewPager != null && viewPager.getCurrentItem() != selected) {
			viewPager.setCurrentItem(selected);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabs.isEmpty()) {
			return;
		}
		float tabWidth = (float) getWidth() / tabs.size();
		float left = indicatorPosition * tabWidth;
		canvas.drawRect(left, getHeight() - 3 * getResources().getDisplayMetrics().density,
				left + tabWidth, getHeight(), indicatorPaint);
	}
}
