/*
 * Loading overlay that creates its spinning image on the first show() and reuses it afterwards.
 * show() makes the layout visible, sets its background and starts an endless rotation on the
 * image; hide() makes the layout GONE and clears that animation. The constructors add no children,
 * so the layout stays empty until show() is called.
 */
package com.brisaria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brisaria.R;

public class TBLoadingView extends LinearLayout {

    ImageView loadingImage;

    public TBLoadingView(Context context) {
        super(context);
    }

    public TBLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TBLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Safe to call before show(): only visibility changes while loadingImage is still null.
     */
    public void hide() {
        this.setVisibility(View.GONE);
        if (loadingImage != null) {
            loadingImage.clearAnimation();

        }
    }

    public void show() {
        // The image is built and added only once, so repeated show() calls never stack extra
        // children.
        if (loadingImage == null) {
            loadingImage = new ImageView(getContext());

            loadingImage.setImageResource(R.mipmap.ic_gen_update);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int margin = dpToPx(10);
            params.setMargins(margin,margin,margin,margin);
            params.gravity = Gravity.CENTER;
            loadingImage.setLayoutParams(params);
            addView(loadingImage);
        }
        // The background is set again on every show(), not only when the image is created.
        setBackground(getContext().getResources().getDrawable(R.drawable.loading_bg));
        this.setVisibility(View.VISIBLE);
        // Pivots at the image centre and turns 360 degrees every 500 ms with linear speed,
        // repeating until hide() clears it.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        loadingImage.startAnimation(rotate);

    }

}
