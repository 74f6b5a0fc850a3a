/*
 * Base callback class; subclasses override onRecordUpdate, which by default only logs.
 */
package com.brisaria.record;

import android.util.Log;

public class TBInformationUpdateListener {
    private String TAG="TBInformationUpdateListener";
    protected void onRecordUpdate() {
        Log.i(TAG, "onRecordUpdate");
    }
}
