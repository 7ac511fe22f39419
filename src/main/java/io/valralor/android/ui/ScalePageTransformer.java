package io.valralor.android.ui;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

class ScalePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(@NonNull View view, float position) {

        view.setTranslationX(-position * view.getWidth());

        view.setPivotX(0);
        view.setPivotY(view.getHeight());
        view.setCameraDistance(20);

        if (position < -1) {    // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) {    // [-1,0]
            // Rotate the page around its bottom-left corner while it leaves to the left
            view.setAlpha(1);
            view.setTranslationX(0);

            view.setRotation(-30 * Math.abs(position));

            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position <= 1) {    // (0,1]
            view.setAlpha(1);
            view.setTranslationX(-position * view.getWidth() / 50);
            view.setRotation(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else {    // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
