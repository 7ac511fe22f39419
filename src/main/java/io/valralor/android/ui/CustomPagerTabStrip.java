/*
 * Restyles the pager tab strip on every attach to a window. It uses a white indicator, capitalized
 * titles and a highlighted middle title.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerTabStrip;

import io.valralor.android.R;

public class CustomPagerTabStrip extends PagerTabStrip
{
	private static final String TAG = "CustomPagerTabStrip";

	public CustomPagerTabStrip(Context context)
	{
		super(context);
	}

	public CustomPagerTabStrip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Log.d(TAG, "onAttachedToWindow");

		setTabIndicatorColorResource(android.R.color.white);

		// Every child is cast to TextView. Child 1 gets the tab background here and the selected
		// color after the loop, so at least two TextView children must exist.
		for (int a = 0; a < getChildCount(); a++)
		{
			getChildAt(a).setBackgroundResource(a == 1 ? R.drawable.tab_item_background : android.R.color.transparent);
			((TextView) getChildAt(a)).setAllCaps(true);
			((TextView) getChildAt(a)).setTextColor(ContextCompat.getColor(getContext(), R.color.tabTextColor));
		}

		((TextView) getChildAt(1)).setTextColor(ContextCompat.getColor(getContext(), R.color.tabSelectedTextColor));
	}
}
