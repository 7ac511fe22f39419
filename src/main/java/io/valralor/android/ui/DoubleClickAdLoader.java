/*
 * Container that adds a large-banner AdView on attach, using the ad unit id from resources. It
 * stays hidden until an ad loads.
 */
package io.valralor.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import io.valralor.android.R;

public class DoubleClickAdLoader extends FrameLayout
{
	private final static String TAG = "DoubleClickAdLoader";

	public DoubleClickAdLoader(Context context)
	{
		super(context);
	}

	public DoubleClickAdLoader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DoubleClickAdLoader(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		Log.d(TAG, "onAttachedToWindow: ");

		// An empty resource string turns ads off: no child is added and the visibility is left
		// unchanged.
		String adUnitId = getResources().getString(R.string.dfp_storefront_tab);

		if(!TextUtils.isEmpty(adUnitId) && getChildCount() == 0)
		{
			// The AdView is added on the first attach only; re-attaching the container keeps it.
			AdView adView = new AdView(getContext());
			adView.setAdSize(AdSize.LARGE_BANNER);
			adView.setAdUnitId(adUnitId);

			adView.setAdListener(new AdListener()
			{
				@Override
				public void onAdLoaded()
				{
					super.onAdLoaded();
					setVisibility(VISIBLE);
				}
			});

			// Hidden before the request is sent, and only onAdLoaded makes it visible. A failed
			// load leaves the container GONE, taking no layout space.
			setVisibility(GONE);
			adView.loadAd(new AdRequest.Builder().build());
			addView(adView);
		}
	}
}
