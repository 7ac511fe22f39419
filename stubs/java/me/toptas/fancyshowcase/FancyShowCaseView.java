/*
 * Each Builder call writes its option into one overlay created up front, and build returns that
 * same instance, so show reads the options only when it is called; show then either reports a skip
 * or attaches and fills the overlay, and a later dismiss detaches it. The library animates its
 * showcases in and out by default, but this stub adds and removes the overlay at once, with no
 * animation.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * Stand-in for FancyShowCaseView: a tutorial overlay, a dimmed FrameLayout added to the activity's
 * decor view, holding the title (or the inflated custom view) with a lighter circle over the
 * focused view or position. An id given to showOnce is remembered in the SharedPreferences
 * "FancyShowCaseView" when shown; show skips a seen id and calls onSkipped. A tap removes the
 * overlay and calls onDismiss.
 */
public class FancyShowCaseView extends FrameLayout {
    public static final String PREFS = "FancyShowCaseView";

    public final Activity activity;
    public final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String id;
    public View focusView;
    public int focusX;
    public int focusY;
    public int focusRadius;
    public CharSequence title;
    public int titleSize;
    public int titleSizeUnit;
    public int titleGravity = Gravity.CENTER;
    public int customViewLayout;
    public OnViewInflateListener viewInflateListener;
    public DismissListener dismissListener;

    public FancyShowCaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setBackgroundColor(0xB3000000);
        focusPaint.setColor(0x40FFFFFF);
        setOnClickListener(v -> dismiss());
    }

    public void show() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (id != null && prefs.getBoolean(id, false)) {
            if (dismissListener != null) {
                dismissListener.onSkipped(id);
            }
            return;
        }
        if (id != null) {
            prefs.edit().putBoolean(id, true).apply();
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The custom view is inflated into the attached overlay, so the listener can find its
        // views through the activity.
        if (customViewLayout != 0) {
            View view = LayoutInflater.from(activity).inflate(customViewLayout, this, false);
            addView(view);
            if (viewInflateListener != null) {
                viewInflateListener.onViewInflated(view);
            }
        } else {
            TextView text = new TextView(activity);
            text.setText(title);
            text.setTextColor(Color.WHITE);
            text.setGravity(titleGravity);
            if (titleSize > 0) {
                text.setTextSize(titleSizeUnit, titleSize);
            }
            addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        if (dismissListener != null) {
            dismissListener.onDismiss(id);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The focused view is measured at draw time, once it has been laid out.
        if (focusView != null) {
            int[] at = new int[2];
            int[] self = new int[2];
            focusView.getLocationInWindow(at);
            getLocationInWindow(self);
            canvas.drawCircle(at[0] - self[0] + focusView.getWidth() / 2f, at[1] - self[1] + focusView.getHeight() / 2f,
                    Math.max(focusView.getWidth(), focusView.getHeight()) / 2f, focusPaint);
        } else if (focusRadius > 0) {
            canvas.drawCircle(focusX, focusY, focusRadius, focusPaint);
        }
    }

    public static class Builder {
        public final FancyShowCaseView view;

        public Builder(Activity activity) {
            view = new FancyShowCaseView(activity);
        }

        public Builder showOnce(String id) {
            view.id = id;
            return this;
        }

        public Builder focusOn(View focusView) {
            view.focusView = focusView;
            return this;
        }

        public Builder focusCircleAtPosition(int x, int y, int radius) {
            view.focusX = x;
            view.focusY = y;
            view.focusRadius = radius;
            return this;
        }

        public Builder title(String title) {
            view.title = title;
            return this;
        }

        /**
         * unit is a TypedValue complex unit, e.g. TypedValue.COMPLEX_UNIT_SP.
         */
        public Builder titleSize(int size, int unit) {
            view.titleSize = size;
            view.titleSizeUnit = unit;
            return this;
        }

        public Builder titleGravity(int gravity) {
            view.titleGravity = gravity;
            return this;
        }

        public Builder customView(int layout, OnViewInflateListener listener) {
            view.customViewLayout = layout;
            view.viewInflateListener = listener;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            view.dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return view;
        }
    }
}
