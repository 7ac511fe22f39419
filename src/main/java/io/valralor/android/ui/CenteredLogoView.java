package io.valralor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CenteredLogoView extends FrameLayout {

    public CenteredLogoView(Context context) {
        super(context);
    }

    public CenteredLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredLogoView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs, defStyles);
    }

    /**
     * Shifts the view by margins so its child sits centered on the whole screen, not just in the
     * space the parent left it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A zero right edge means no real layout yet, so margins are left alone.
        if (right > 0) {

            // Calculate if logo is fully centered
            final int deviceWidth = getResources().getDisplayMetrics().widthPixels;
            // Space to the right of the view; equal to left only when the view is screen-centered.
            final int leftDifference = deviceWidth - right;

            if (left > leftDifference) {
                // If you are on right side of center (From XML you are centered on Horizontal only)
                ((ViewGroup.MarginLayoutParams)getLayoutParams()).setMargins(0, 0, left - leftDifference, 0);
            }
            else if (left < leftDifference) {
                // If you are on left side of center (From XML you are centered on Horizontal only)

                final int offset = leftDifference - left;

                // For example with offset 40, width 300 and child 280: 300 - 40 < 280, so margin
                // becomes 20 instead of 40.
                int margin;
                // Check, if logo goes into Menu button
                if (getWidth() - offset < getChildAt(0).getWidth()) {
                    // Than cancel margin and align him to center
                    margin = getWidth() - getChildAt(0).getWidth();
                }
                else {
                    margin = offset;
                }

                ((ViewGroup.MarginLayoutParams)getLayoutParams()).setMargins(margin, 0, 0, 0);
            } else {
                ((ViewGroup.MarginLayoutParams)getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        }
        // Margins set here take effect on the next layout pass, not this one.
        super.onLayout(changed, left, top, right, bottom);
    }
}
