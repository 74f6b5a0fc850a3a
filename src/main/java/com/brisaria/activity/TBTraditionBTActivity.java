/*
 * Bluetooth setup step that sends the user to the system Bluetooth settings. It moves on to
 * TBPairingDoneActivity either when the user taps skip or, on returning, once TBPillowManager has
 * reported a traditional Bluetooth connection. A listener registered in onCreate sets isConnected
 * and onResume checks that flag. The listener is removed when leaving by either route, and again
 * in onDestroy.
 */
package com.brisaria.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.brisaria.R;
import com.brisaria.pillow.TBPillowEventListener;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.util.TBUtil;

public class TBTraditionBTActivity extends TBBaseActivity {

    TBPillowEventListener listener = null;
    /**
     * Written by the listener callback and read in onResume, so a connection made while the system
     * settings screen is in front is acted on when this activity resumes.
     */
    Boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the inherited TAG already holds this name while the base
        // class's onCreate runs.
        TAG = "TBTraditionBTActivity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traditional_bt);
        listener = new TBPillowEventListener() {
            @Override
            protected void onPillowTraditionalBTConnected(int index) {
                Log.i(TBTraditionBTActivity.this.TAG, "onPillowTraditionaasdasdlBTConnected" + index);
                isConnected = true;
            }
        };
        TBPillowManager.getInstance().addListener(listener);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        titleTextView.setText(getResources().getString(R.string.bluetooth_setting));
        rightTextBtn.setText(R.string.skip);
        rightTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TBTraditionBTActivity.this, TBPairingDoneActivity.class);
                startActivity(intent);
                finish();
                TBPillowManager.getInstance().removeListener(listener);
            }
        });
        rightTextBtn.setVisibility(View.VISIBLE);
        leftImageBtn.setVisibility(View.GONE);
        rightImageBtn.setVisibility(View.GONE);

        Button traditionalBtn = findViewById(R.id.traditional_bt_btn);
        traditionalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the app for the system Bluetooth settings; the outcome comes back only
                // through the listener and the onResume check.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });
        TBUtil.setRoundedDrawable(this, traditionalBtn,0, Color.WHITE, 2, 30);

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        TBPillowManager.getInstance().removeListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isConnected){
            Intent intent = new Intent(this, TBPairingDoneActivity.class);
            startActivity(intent);
            finish();
            TBPillowManager.getInstance().removeListener(listener);
        }
    }

}
