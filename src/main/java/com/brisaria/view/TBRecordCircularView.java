/*
 * Draws a square ring chart: a full outer ring, a dashed circle just inside it, and a middle arc
 * whose sweep is the ratio of two values scaled to 360 degrees. onMeasure fixes the square size
 * and centres mOuterCircleBounds, whose centre is the origin for every arc in onDraw. setValue
 * converts the values to degrees, picks the colour set and rebuilds the ring paints before
 * invalidating, so onDraw only reads that state. The constructor calls setValue(10, 0), so the
 * view has paints and colours before any caller sets data.
 */
package com.brisaria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.brisaria.R;
import com.brisaria.util.ArcUtils;

/**
 * 投稿画面のRecordViewのカスタムViewです。
 */
public class TBRecordCircularView extends View {

    private static final String TAG = TBRecordCircularView.class.getSimpleName();

    /**
     * Only the centre of this rectangle is read when drawing; the ring radii come from
     * mCircleWidth, not from the rectangle's size.
     */
    private final RectF mOuterCircleBounds = new RectF();
    private Paint mOuterCirclePaint = new Paint();
    private Paint mMiddleCirclePaint = new Paint();
    private Paint mInnerCirclePaint = new Paint();

    private Paint mDotLineCirclePaint = new Paint();

    private int mOuterColor;
    private int mMiddleColor;
    private int mInnerColor;
    private int mDotLineColor;
    private int mDotLineWidth = 1;

    /**
     * mOuterValue is the total that the middle value is measured against; mMiddleValue holds
     * degrees, not seconds.
     */
    private float mOuterValue;
    private float mMiddleValue;

    /**
     * These starting numbers are replaced by density-scaled pixels in the three-argument
     * constructor.
     */
    private int mCircleWidth = 170;
    private int mOuterWidth = 10;
    private int mMiddleWidth = 20;

    public TBRecordCircularView(Context context) {
        this(context, null);
    }

    public TBRecordCircularView(Context context, AttributeSet attrs) {
        // Passes R.attr.buttonStyle as the default style attribute; the one-argument form goes
        // through here too.
        this(context, attrs, R.attr.buttonStyle);
    }


    public TBRecordCircularView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 170 dp at density 3 is 510 px; this diameter sets the outer ring's radius independently
        // of the measured size.
        mCircleWidth = dp2px(context, 170);
        mOuterWidth = dp2px(context, 10f);
        mMiddleWidth = dp2px(context, 25f);
        mDotLineWidth = dp2px(context, 1f);
        Log.i(TAG,"mOuterWidth:" + mOuterWidth);
        Log.i(TAG,"mMiddleWidth:" + mMiddleWidth);
        Log.i(TAG,"mDotLineWidth:" + mDotLineWidth);

        mDotLineColor = ResourcesCompat.getColor(getResources(), R.color.colorDrivingTimeNoData, null);
        mDotLineCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDotLineCirclePaint.setColor(mDotLineColor);
        mDotLineCirclePaint.setStyle(Paint.Style.STROKE);
        mDotLineCirclePaint.setStrokeWidth(mDotLineWidth);
        // The dash array gives 20 px drawn and 20 px skipped, starting at phase 0.
        mDotLineCirclePaint.setPathEffect(new DashPathEffect(new float[]{20,20},0));

        // init default paint

        setValue(10,0);
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 25 dp at density 2.75 is 68.75 +
     * 0.5, giving 69.
     */
    private int dp2px(Context context,float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp *density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the arcs
        // Circle color
        ArcUtils.drawArc(canvas,new PointF(mOuterCircleBounds.centerX(),mOuterCircleBounds.centerY()),mCircleWidth / 2.0f,270,360, mOuterCirclePaint);

        // The dashed circle sits inside the middle band: radius is half the diameter minus half
        // the outer stroke, minus the full middle width, plus one dash width; mOuterWidth / 2 is
        // integer division.
        ArcUtils.drawArc(canvas,new PointF(mOuterCircleBounds.centerX(),mOuterCircleBounds.centerY()),(mCircleWidth / 2.0f - mOuterWidth / 2 - mMiddleWidth + mDotLineWidth )  ,270,360, mDotLineCirclePaint);


        // With a value of 0 no middle arc is drawn; its radius places the band's centre line so
        // the thick stroke sits just inside the outer ring.
        if (mMiddleValue != 0f )
            ArcUtils.drawArc(canvas,new PointF(mOuterCircleBounds.centerX(),mOuterCircleBounds.centerY()),mCircleWidth / 2.0f - mOuterWidth / 2 - mMiddleWidth / 2 ,270,mMiddleValue, mMiddleCirclePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each side gets its default size from its measure spec, with the padding-inclusive
        // minimum as the fallback.
        int heightSize = getDefaultSize(getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int size = getDefaultSize(getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight(),widthMeasureSpec);
        // A raw spec of 0 (UNSPECIFIED with size 0) is ignored, so the other dimension decides;
        // otherwise the smaller side wins.
        if (heightMeasureSpec != 0) {
            if (widthMeasureSpec == 0) {
                size = heightSize;
            } else {
                size = Math.min(size, heightSize);
            }
        }

        // We want a square canvas, so we need to ensure that the height and
        // width of the canvas will always be equal. We should use the smaller of
        // the two as a starting point.
        setMeasuredDimension(size, size);

        // Lastly we calculate the bounds of the outer rectangle
        int inset = (size - mCircleWidth) / 2;

        // The inset centres a box of mCircleWidth inside the square: size 600 with a 510 px
        // diameter gives inset 45 and bounds 45 to 555, centre 300.
        mOuterCircleBounds.set(inset, inset, size - inset, size - inset);
    }

    /**
     * 円の値を設定します。
     * @param outerValue 外円の値(sec)
     * @param middleValue 中円の値(sec)
     */
    public void setValue(int outerValue,int middleValue) {
        mOuterValue = outerValue;
        // Converts the ratio to degrees: setValue(3600, 900) gives 900 / 3600 × 360 = 90.
        mMiddleValue = (float) ( middleValue *1.0/ outerValue * 360);
        // No data時の配色
        if (mOuterValue == 0 ) {
            mOuterColor = ResourcesCompat.getColor(getResources(), R.color.colorDrivingTimeNoData, null);
            mMiddleColor = ResourcesCompat.getColor(getResources(), R.color.colorRelyTimeNoData, null);
            mInnerColor = ResourcesCompat.getColor(getResources(), R.color.colorMassageTimeNoData, null);
            // When outerValue is 0 the division above yields a non-finite number, which this fixed
            // sweep replaces along with the no-data colours.
            mMiddleValue = 298.8f;
        }
        // マーカーの色設定
        else {
            mOuterColor = ResourcesCompat.getColor(getResources(), R.color.colorMainBlue, null);
            mMiddleColor = ResourcesCompat.getColor(getResources(), R.color.colorMainOrange, null);
            mInnerColor = ResourcesCompat.getColor(getResources(), R.color.colorMainYellow, null);
        }

        // New paints are built on every call so the colours chosen above take effect; stroke
        // widths come from the constructor's pixel values.
        mOuterCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mOuterCirclePaint.setColor(mOuterColor);
        mOuterCirclePaint.setStyle(Paint.Style.STROKE);
        mOuterCirclePaint.setStrokeWidth(mOuterWidth);

        mMiddleCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMiddleCirclePaint.setColor(mMiddleColor);
        mMiddleCirclePaint.setStyle(Paint.Style.STROKE);
        mMiddleCirclePaint.setStrokeWidth(mMiddleWidth);

        mInnerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInnerCirclePaint.setColor(mInnerColor);
        mInnerCirclePaint.setStyle(Paint.Style.STROKE);
        mInnerCirclePaint.setStrokeWidth(mMiddleWidth);

        // Requests a redraw so onDraw picks up the new sweep and paints.
        invalidate();

    }
}
