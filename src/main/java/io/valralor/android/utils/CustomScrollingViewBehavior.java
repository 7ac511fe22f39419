/*
 * Scroll behaviour for a view laid out under an AppBarLayout. On top of the base offsetting, it
 * sets the view's bottom padding to follow how far the app bar can still collapse.
 */
package io.valralor.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CustomScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    private AppBarLayout appBarLayout;

    public CustomScrollingViewBehavior() {
        super();
    }

    public CustomScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The first dependency is cached and cast to AppBarLayout, and later calls reuse it.
        if (appBarLayout == null)
            appBarLayout = (AppBarLayout) dependency;
        boolean handled = super.onDependentViewChanged(parent, child, dependency);

        // Padding and layout are touched only when the value differs, avoiding a relayout on every
        // dependency change.
        int bottomPadding = calculateBottomPadding(appBarLayout);
        boolean change = false;
        if (bottomPadding != child.getPaddingBottom()) {
            change = true;
        }

        if (change) {
            child.setPadding(
                    child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    bottomPadding
            );
            child.requestLayout();
        }

        // Reports a change if either the base offset or the padding changed.
        return handled || change;
    }

    /**
     * Sum of scroll range and current top: with range 200, an expanded bar (top 0) gives 200, half
     * collapsed (top -100) gives 100, fully collapsed (top -200) gives 0.
     */
    private int calculateBottomPadding(AppBarLayout appBarLayout) {
        return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
    }
}
