/*
 * ViewPager whose swiping can be switched off with setPagingEnabled. When App.isKrik() is true,
 * pages also get a scale transformer.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import io.valralor.android.App;

public class CustomViewPager extends ViewPager
{
	private boolean enabled = true;

	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		enabled = true;
		if(App.isKrik()){
			setPageTransformer(true,new ScalePageTransformer());
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (this.enabled)
		{
			return super.onTouchEvent(event);
		}

		return false;
	}

	/**
	 * When paging is disabled, both touch methods return false, so no swipe starts. Exceptions
	 * from the superclass's interception are swallowed and also return false.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		try
		{
			if (this.enabled)
			{
				return super.onInterceptTouchEvent(event);
			}
		}
		catch (Exception ignored)
		{
		}
		return false;
	}

	public void setPagingEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
