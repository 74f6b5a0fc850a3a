/*
 * The selection is kept as a tick index from 0 to count, and min and step turn an index into a
 * value through valueAt. setValue sets the scale and index, touch moves only the index, and onDraw
 * places every tick relative to the index, so the selected tick sits on the centre line.
 */
package com.brisaria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.brisaria.R;

/**
 * Horizontal ruler: one tick per step from min to max, a long labelled tick every ten steps, and
 * the selected value under the centre line. Dragging sideways moves the value in whole steps
 * (dragging left raises it) and reports each new value.
 */
public class RulerView extends View {

    public interface OnValueChangeListener {
        void onValueChange(float value);
    }

    private float min;
    private float step = 1;
    /**
     * Number of steps, so count + 1 ticks; it is 0 until setValue, which draws a single tick.
     */
    private int count;
    private int index;
    private float lastX;
    /**
     * 10dp in pixels: both the gap between ticks and the drag distance for one step.
     */
    private final float spacing;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener listener;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        tickPaint.setColor(Color.GRAY);
        tickPaint.setStrokeWidth(spacing / 5);
        tickPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint.setTextSize(spacing * 1.2f);
        centrePaint.setColor(ContextCompat.getColor(context, R.color.colorMainBlue));
        centrePaint.setStrokeWidth(spacing / 3);
    }

    /**
     * The selected value is kept within min..max and rounded to the nearest step.
     */
    public void setValue(float selected, float min, float max, float step) {
        this.min = min;
        this.step = step;
        // min 88, max 108 and step 0.1 give 200 steps.
        count = Math.round((max - min) / step);
        // Selected 98.1 gives round(101.0) = 101; a value below min clamps to 0.
        index = Math.max(0, Math.min(count, Math.round((selected - min) / step)));
        invalidate();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /** Value of tick i, rounded so that 88 + 101 steps of 0.1 gives exactly 98.1f. */
    private float valueAt(int i) {
        // Adds in double and rounds to three decimals, so steps finer than 0.001 lose precision.
        return (float) (Math.round((min + i * (double) step) * 1000) / 1000.0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            // Keeps a scrolling parent from taking over the sideways drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The cast truncates toward zero. With spacing 20px, a 45px drag left gives 2 steps;
            // lastX moves 40px, and the 5px left over counts toward the next move.
            int steps = (int) ((lastX - event.getX()) / spacing);
            if (steps != 0) {
                lastX -= steps * spacing;
                // At either end the clamped index is unchanged, so no callback fires.
                int newIndex = Math.max(0, Math.min(count, index + steps));
                if (newIndex != index) {
                    index = newIndex;
                    invalidate();
                    if (listener != null) {
                        listener.onValueChange(valueAt(index));
                    }
                }
            }
        }
        // Every event is claimed, so the view goes on to receive the moves that follow a down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centreX = getWidth() / 2f;
        float height = getHeight();
        for (int i = 0; i <= count; i++) {
            float x = centreX + (i - index) * spacing;
            // Ticks more than five spacings off either edge are skipped.
            if (x < -spacing * 5 || x > getWidth() + spacing * 5) {
                continue;
            }
            // Major ticks go by index, so labels fall on min plus multiples of ten steps.
            boolean major = i % 10 == 0;
            canvas.drawLine(x, 0, x, height * (major ? 0.45f : 0.25f), tickPaint);
            if (major) {
                canvas.drawText(String.valueOf(valueAt(i)), x, height * 0.8f, tickPaint);
            }
        }
        canvas.drawLine(centreX, 0, centreX, height * 0.6f, centrePaint);
    }
}
