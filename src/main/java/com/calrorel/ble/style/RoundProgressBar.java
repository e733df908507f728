/*
 * Draws a full grey track, then a coloured arc over it whose sweep is value/max of the circle,
 * starting at the top and going clockwise.
 */
package com.calrorel.ble.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that draws the part value/max of a circle. setValue may be called from any thread.
 */
public class RoundProgressBar extends View {
    /**
     * Paint and oval are reused by every onDraw, so drawing allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int max = 100;
    private volatile int value;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public void setValue(int value) {
        this.value = value;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so an inset of half its width keeps it inside
        // the view: 8 dp at density 2 is a 16 px stroke and an 8 px inset.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(0xFFE0E0E0);
        canvas.drawOval(oval, paint);
        paint.setColor(Color.rgb(0x2B, 0x7B, 0xBF));
        // -90 degrees is twelve o'clock; 360f first makes the sweep float, so value 33 of max 100
        // gives 118.8 degrees.
        canvas.drawArc(oval, -90, 360f * value / max, false, paint);
    }
}
