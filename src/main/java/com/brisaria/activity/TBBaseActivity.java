package com.brisaria.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brisaria.R;
import com.brisaria.view.TBLoadingView;

/**
 * Base of the screens with the app's custom action bar (R.layout.action_bar). The bar starts black
 * with a white title and text button: screens that keep it set white or blue titles and white
 * icons, all readable on black; screens that want a white bar recolour it. Subclasses assign TAG
 * before super.onCreate.
 */
public class TBBaseActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION_PERMISSION = 124;

    protected String TAG = "TBBaseActivity";
    protected TextView titleTextView;
    protected ImageButton backImageBtn;
    protected ImageButton leftImageBtn;
    public ImageButton rightImageBtn;
    protected Button rightTextBtn;
    /**
     * A screen may point this at the spinner in its layout; otherwise the first
     * showLoadingDialog adds one in the middle of the screen.
     */
    protected TBLoadingView mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setElevation(0);
        View customView = actionBar.getCustomView();
        Toolbar parent = (Toolbar) customView.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
        customView.setBackgroundColor(Color.BLACK);

        titleTextView = customView.findViewById(R.id.action_bar_title_tv);
        titleTextView.setTextColor(Color.WHITE);
        backImageBtn = customView.findViewById(R.id.action_bar_back_btn);
        leftImageBtn = customView.findViewById(R.id.action_bar_left_btn);
        rightImageBtn = customView.findViewById(R.id.action_bar_right_btn);
        rightTextBtn = customView.findViewById(R.id.action_bar_right_text_btn);
        rightTextBtn.setTextColor(Color.WHITE);
    }

    public void showLoadingDialog() {
        if (mProgressBar == null) {
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            mProgressBar = new TBLoadingView(this);
            addContentView(mProgressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        }
        mProgressBar.show();
    }

    public void hideLoadingDialog() {
        if (mProgressBar != null) {
            mProgressBar.hide();
        }
    }

    /** Hides the spinner, then shows the message with an OK button. */
    private void popDialog(int message) {
        hideLoadingDialog();
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void popTimeoutDialog() {
        popDialog(R.string.dialog_timeout);
    }

    public void popNotConnectedDialog() {
        popDialog(R.string.dialog_not_connected);
    }

    public void popNetworkErrorDialog() {
        popDialog(R.string.dialog_network_error);
    }

    public void popBluetoothNotEnableDialog() {
        popDialog(R.string.dialog_bluetooth_not_enabled);
    }

    public void popLocationNotEnableDialog() {
        popDialog(R.string.dialog_location_not_enabled);
    }

    /** True when the GPS or the network location provider is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Asks for fine location when it is not granted yet; true when it asked. */
    public boolean requestLocationPermissionIfNeed() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        return true;
    }
}
