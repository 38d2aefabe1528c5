/*
 * setProgress stores a clamped percentage and invalidates the view. onDraw then fits the largest
 * square inside the padding and draws the full gray track followed by the coloured sweep, both as
 * stroked arcs.
 */
package com.elrifen.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that shows a percentage: a gray track and a coloured arc from the top, clockwise.
 */
public class RoundProgressBar extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF oval = new RectF();

    private int progress = 0;

    public RoundProgressBar(Context context) {
        super(context);
        init();
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        // The ring is 6 dp thick, so 12 px at a density of 2.0.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        if (progress < 0) progress = 0;
        if (progress > 100) progress = 100;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke so that the outer half of the stroke stays inside
        // the square and is not clipped.
        float half = paint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Centres the square in the free space. A 300 x 200 view with no padding gives size 200
        // and left 50, top 0.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        oval.set(left + half, top + half, left + size - half, top + size - half);

        paint.setColor(Color.parseColor("#E5E5E5"));
        canvas.drawArc(oval, 0, 360, false, paint);

        paint.setColor(Color.parseColor("#FF9800"));
        // -90 degrees is twelve o'clock, and positive sweeps go clockwise. Progress 25 sweeps 90
        // degrees. The float literal stops 100 * progress from being rounded down as an int
        // division before the scaling.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, paint);
    }
}
