/*
 * Draws a horizontal timeline for one record. A full-width bar runs along the bottom, a dashed
 * guide line sits above it, and segments fill a middle band for each stretch the state list marks
 * with state 1. setValue stores the list, the total length in seconds and the record's start date,
 * then invalidates so onDraw recomputes the segments. onMeasure caches width and height in fields
 * that onDraw reads, and segment x positions scale seconds since the start date to that width.
 */
package com.brisaria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brisaria.R;
import com.brisaria.object.TBWebDrivingState;
import com.brisaria.util.TBUtil;

import java.util.Date;
import java.util.List;

public class TBRecordLinearView extends View {
    private static final String TAG = TBRecordLinearView.class.getSimpleName();
    /**
     * Bar thickness in pixels; the constructor replaces the initial value with 28dp, and each band
     * is this tall because all three paints stroke with this width.
     */
    private int mBarWidth = 170;
    private int mDotLineWidth = 1;
    private int mDotLineColor;
    private Paint mDotLinePaint;
    private int mBottomColor;
    private int mMiddleColor;
    private int mTopColor;
    /**
     * Measured size written by onMeasure and read by onDraw for every coordinate.
     */
    int width;
    int height;
    private Paint mTopPaint;
    private Paint mMiddlePaint;
    private Paint mBottomPaint;
    private Date recordStartDate;
    /**
     * Length of the whole record in seconds, used as the denominator that maps a segment's seconds
     * onto the view width.
     */
    private int totalTime;
    private List<TBWebDrivingState> middleValues;

    public TBRecordLinearView(Context context) {
        this(context, null);
    }

    public TBRecordLinearView(Context context, AttributeSet attrs) {
        // The two-argument constructor passes R.attr.buttonStyle as the default style attribute.
        this(context, attrs, R.attr.buttonStyle);
    }

    public TBRecordLinearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBarWidth = dp2px(context, 28F);
        mDotLineWidth = dp2px(context, 0.5F);
        mDotLineColor = ResourcesCompat.getColor(this.getResources(), R.color.colorDrivingTimeNoData, null);
        mDotLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotLinePaint.setColor(mDotLineColor);
        mDotLinePaint.setStyle(Paint.Style.STROKE);//设置为空心
        mDotLinePaint.setStrokeWidth(mDotLineWidth);
        // Dash intervals are in pixels: 20 on and 20 off, repeated along the path.
        mDotLinePaint.setPathEffect(new DashPathEffect(new float[]{20, 20, 20, 20}, 0));

        mBottomColor = ResourcesCompat.getColor(this.getResources(), R.color.colorMainBlue, null);
        mMiddleColor = ResourcesCompat.getColor(this.getResources(), R.color.colorMainOrange, null);
        mTopColor = ResourcesCompat.getColor(this.getResources(), R.color.colorMainYellow, null);

        mTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//去锯齿
        mTopPaint.setColor(mTopColor);
        mTopPaint.setStyle(Paint.Style.STROKE);
        // Stroke width equals the bar width, so a line drawn at a band's centre y fills that whole
        // band.
        mTopPaint.setStrokeWidth(mBarWidth);

        mMiddlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);//去锯齿
        mMiddlePaint.setColor(mMiddleColor);
        mMiddlePaint.setStyle(Paint.Style.STROKE);
        mMiddlePaint.setStrokeWidth(mBarWidth);

        mBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//去锯齿
        mBottomPaint.setColor(mBottomColor);
        mBottomPaint.setStyle(Paint.Style.STROKE);
        mBottomPaint.setStrokeWidth(mBarWidth);
    }

    private int dp2px(Context context, float dp) {
        // Rounds to nearest by adding 0.5 before truncating: density 2.0 and 28dp give 56.5, so 56
        // px.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bottom band: its centre is half a bar above the bottom, so the stroke covers the lowest
        // mBarWidth pixels.
        canvas.drawLine(0, height - mBarWidth / 2, width, height - mBarWidth / 2, mBottomPaint);
        Path path = new Path();
        // The dashed line sits on the top edge of the middle band, two bar widths above the
        // bottom; integer division makes mDotLineWidth / 2 zero when the line is 1 px.
        path.moveTo(0, height - 2 * mBarWidth - mDotLineWidth / 2);
        path.lineTo(width, height - 2 * mBarWidth - mDotLineWidth / 2);
        canvas.drawPath(path, mDotLinePaint);

        Date startDate = recordStartDate;
        Date endDate = new Date();
        if (middleValues != null) {
            // state 1 opens a bar segment, state 0 closes it
            int beforeState = -1;
            for (int i = 0; i < middleValues.size(); i++) {
                TBWebDrivingState tbWebDrivingState = middleValues.get(i);
                // While a segment is open, a repeated state 1 is ignored, so the segment keeps its
                // first start time; a 0 with no open segment is ignored too.
                if (beforeState != 1 && tbWebDrivingState.getState() == 1) {
                    startDate = TBUtil.getDateFromString(tbWebDrivingState.getTime());
                    beforeState = 1;
                } else if (beforeState == 1 && tbWebDrivingState.getState() == 0) {
                    endDate = TBUtil.getDateFromString(tbWebDrivingState.getTime());
                    // x = width * secondsSinceRecordStart / totalTime: with width 1000, totalTime
                    // 3600 and a start 900 s in, the segment begins at x 250. y is the middle
                    // band's centre, one and a half bars above the bottom.
                    canvas.drawLine((float) (width * (((double) (startDate.getTime() - recordStartDate.getTime())) / 1000) / totalTime), height - mBarWidth / 2 - mBarWidth, (float) (width * (((double) (endDate.getTime() - recordStartDate.getTime())) / 1000) / totalTime), height - mBarWidth / 2 - mBarWidth, mMiddlePaint);
                    beforeState = 0;
                }
            }
            // A segment still open after the last entry is drawn through to the right edge.
            if (beforeState == 1) {
                canvas.drawLine((float) (width * (((double) (startDate.getTime() - recordStartDate.getTime())) / 1000) / totalTime), height - mBarWidth / 2 - mBarWidth, width, height - mBarWidth / 2 - mBarWidth, mMiddlePaint);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the spec size for AT_MOST and EXACTLY, and uses the padded minimum
        // only for UNSPECIFIED.
        height = getDefaultSize(getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        width = getDefaultSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    public void setValue(List<TBWebDrivingState> stateValues, int totalTime, Date startDate) {
        this.recordStartDate = startDate;
        this.totalTime = totalTime;
        this.middleValues = stateValues;
        // invalidate schedules onDraw, which reads the three stored values on the next frame.
        invalidate();
    }
}
