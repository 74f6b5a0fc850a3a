/*
 * Shows a countdown of seconds as m:ss, ticking once a second through a Handler on the main
 * looper. setTime cancels any pending tick and starts a new chain. run reposts itself while time
 * is positive, and when it finds zero it sets time to -1 and stops.
 */
package com.brisaria.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TBTimerTextView extends AppCompatTextView implements Runnable {
    public String TAG = TBTimerTextView.class.getSimpleName();
    public boolean DEG = true;
    public int time = -1;
    private Handler handler = new Handler(Looper.getMainLooper());



    public TBTimerTextView(Context context) {
        super(context);
    }

    public TBTimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TBTimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private String getTimeText() {

        // Hours are dropped: 3725 s gives minute 2 and second 5, shown as 2:05.
        int minute = (time % 3600) / 60;
        int second = (time % 60);

        StringBuilder strBuilder = new StringBuilder("");

        if (minute != 0) {
            strBuilder.append(minute).append(":");
        } else {
            strBuilder.append("0:");
        }

        if (second != 0) {
            if (second < 10) {
                strBuilder.append("0").append(second);
            } else {
                strBuilder.append(second);
            }
        } else {
            strBuilder.append("00");
        }
        return strBuilder.toString();
    }

    public void removeRun(){
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (time > 0) {
            // The posted text update runs after this method returns, so it reads time after the
            // decrement: setTime(3) shows 0:02, 0:01, 0:00 a second apart.
            handler.post(new Runnable() {
                @Override
                public void run() {
                   setText(getTimeText());
                }
            });
            time--;
            handler.postDelayed(this, 1000);
        } else if (time == 0) {
            time = -1;
        }
    }

    public void setTime(int t){
        this.time = t;
        // Removing first keeps a single chain of ticks when setTime is called again.
        removeRun();
        handler.post(this);
    }
}
