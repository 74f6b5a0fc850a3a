package com.brisaria.activity;

import android.os.Bundle;
import android.view.View;

import com.brisaria.R;

/**
 * Last pairing screen: says the pillow is paired. The pairing screens before it have closed, so
 * finishing leads back home.
 */
public class TBPairingDoneActivity extends TBBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TAG = "TBPairingDoneActivity";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_done);
        titleTextView.setText(R.string.pairing_done_title);
        leftImageBtn.setVisibility(View.GONE);
        rightImageBtn.setVisibility(View.GONE);
        findViewById(R.id.pairing_done_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
