package io.valralor.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for the gallery: pinch to zoom between 1x and MAX_SCALE, drag to pan while zoomed.
 * A new image starts unzoomed.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;
    // The layout's scale type, restored when a new image arrives; null until the first zoom.
    private ScaleType fitType;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null) return false;
                if (getScaleType() != ScaleType.MATRIX) {
                    fitType = getScaleType();
                    // Zoom starts from the fitted picture as it is drawn now.
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                scale *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called by the super constructor, before this class's fields are set.
        scale = 1f;
        if (fitType != null) setScaleType(fitType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            applyMatrix();
        }
        // When the first finger lifts, the other one is the one that goes on moving.
        int keep = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(keep);
        lastY = event.getY(keep);
        // While zoomed, drags pan the image instead of paging the gallery.
        getParent().requestDisallowInterceptTouchEvent(scale > 1f);
        return true;
    }

    /**
     * Keeps the image over the view: centred on an axis where it is smaller, no gap at the edges
     * where it is larger.
     */
    private void applyMatrix() {
        RectF r = new RectF(getDrawable().getBounds());
        matrix.mapRect(r);
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) return (size - end - start) / 2f;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
