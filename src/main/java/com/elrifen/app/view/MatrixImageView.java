/*
 * Starts in whatever scale type was set from outside. On the first touch toMatrixMode copies the
 * matrix that type drew with and switches to MATRIX mode. From then on the scale and gesture
 * detectors change one shared Matrix, fixBounds re-centres or re-pins the image after each change,
 * and setImageMatrix applies it. baseScale, taken at the switch, is the lower zoom bound, and
 * isZoomed compares against it.
 */
package com.elrifen.app.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image can be zoomed with two fingers (up to 4 times its fitted size) and,
 * when zoomed, moved with one. A single tap calls OnSingleTapListener and the click listener.
 * While the zoomed image is being moved, OnMovingListener is told so a pager can leave the
 * touch events to it.
 */
public class MatrixImageView extends ImageView {

    /**
     * Upper zoom bound, as a multiple of baseScale.
     */
    private static final float MAX_ZOOM = 4f;

    public interface OnMovingListener {
        void startDrag();

        void stopDrag();
    }

    public interface OnSingleTapListener {
        void onSingleTap();
    }

    private OnMovingListener onMovingListener;

    private OnSingleTapListener onSingleTapListener;

    private Matrix matrix = new Matrix();

    /**
     * Scratch array shared by getScale and toMatrixMode. Only the x-scale entry is read, on the
     * assumption that the scale is the same on both axes.
     */
    private float[] values = new float[9];

    // Scale of the image as first shown (fitted by the scale type set from outside).
    private float baseScale = 1f;

    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleDetector;

    public MatrixImageView(Context context) {
        super(context);
        init(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // When the image is not zoomed the scroll is not consumed, so a one-finger drag
                // leaves the image where it is.
                if (!isZoomed()) {
                    return false;
                }
                // The detector reports distance as previous position minus current position, so it
                // is negated to move the image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                fixBounds();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (onSingleTapListener != null) {
                    onSingleTapListener.onSingleTap();
                }
                performClick();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Clamps the new total scale rather than the step. With baseScale 0.5, scale 1.8
                // and a gesture factor of 1.25, the target 2.25 is capped at 2.0, so the factor
                // applied is about 1.11.
                float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, scale * detector.getScaleFactor()));
                float factor = target / scale;
                // Scaling about the pinch focus keeps the point under the fingers fixed.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixBounds();
                return true;
            }
        });
    }

    public void setOnMovingListener(OnMovingListener onMovingListener) {
        this.onMovingListener = onMovingListener;
    }

    public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
        this.onSingleTapListener = onSingleTapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drawable there is nothing to transform, and the default ImageView handling
        // applies.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            toMatrixMode();
            // startDrag is sent on a first touch only if the image is already zoomed. A pinch
            // reports it on the second finger instead.
            if (isZoomed() && onMovingListener != null) {
                onMovingListener.startDrag();
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && onMovingListener != null) {
            onMovingListener.startDrag();
        }

        // The scale detector sees the event first, then the gesture detector. Both always get it
        // so that their state stays in step.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && onMovingListener != null) {
            onMovingListener.stopDrag();
        }
        // Always consuming keeps the whole gesture, including the up event that can become a
        // single tap, inside this view.
        return true;
    }

    /**
     * Takes over the matrix the current scale type draws with, so zooming starts from the image
     * as shown. A displayer that sets another scale type afterwards starts this over.
     */
    private void toMatrixMode() {
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            matrix.getValues(values);
            // baseScale is taken only here, so it stays fixed until the scale type is changed from
            // outside and the next touch captures it again.
            baseScale = values[Matrix.MSCALE_X];
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        }
    }

    private float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        // The 1% margin absorbs float rounding after zooming back down to base, which would
        // otherwise leave the image counted as zoomed.
        return getScaleType() == ScaleType.MATRIX && getScale() > baseScale * 1.01f;
    }

    /**
     * Centres the image where it is smaller than the view and keeps its edges on the view's edges
     * where it is larger, then applies the matrix.
     */
    private void fixBounds() {
        Drawable drawable = getDrawable();
        // The drawable's intrinsic bounds, mapped through the matrix, give where the image lies in
        // view coordinates.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= width) {
            // Centring example: content width 1080, image width 800, left at 100 gives dx = 140 -
            // 100 = 40.
            dx = (width - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }
        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
