package me.toptas.fancyshowcase.listener;

import android.view.View;

/**
 * Stand-in for FancyShowCaseView's OnViewInflateListener: handed a showcase's custom view once it
 * is inflated into the shown overlay.
 */
public interface OnViewInflateListener {
    void onViewInflated(View view);
}
