/*
 * Runs the Bluetooth LE pairing screen for one pillow, picked by the intent extra pillowIndex (0
 * for the main pillow, any other value for the second). A tap on the search button checks
 * Bluetooth, location and permission, then scans. Each new advertiser named BrisariaTrack gets a
 * candidate entry and its own GATT connection, and the GATT callbacks carry it through service
 * discovery and notification setup. Replies are handled on the UI thread by
 * onNotificationReceived, which runs a fixed command exchange and moves a candidate's state
 * forward only in order. On the final reply the pillow is stored in TBPillowManager and reported
 * to the web API. Three handlers drive the scan timeout, the pairing timeout and the search
 * animation, and onPause cancels all three and closes every connection.
 */
package com.brisaria.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.brisaria.R;
import com.brisaria.application.App;
import com.brisaria.object.TBWebParentResult;
import com.brisaria.pillow.TBPillow;
import com.brisaria.pillow.TBPillowConnectionObject;
import com.brisaria.pillow.TBPillowEventListener;
import com.brisaria.pillow.TBPillowManager;
import com.brisaria.util.HexUtil;
import com.brisaria.util.TBUtil;
import com.brisaria.webapi.TBWebApiManager;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class TBPairingActivity extends TBBaseActivity {
    Button mSearchButton;
    Handler searchTimeoutHandler;
    Handler pairingTimeoutHandler;
    /**
     * Both periods are in milliseconds: the scan lasts 10 s, and the pairing exchange gets 20 s
     * after the scan or after the latest 10 reply.
     */
    private static final long SCAN_PERIOD = 10000;
    private static final long PAIRING_PERIOD = 20000;

    //states
    int JUST_FOUND=1,CONNECTED=2,READY_FOR_PAIRING=3,RELYED=4,PAIRED=5;
    /**
     * These are the candidates from the current search. Each state runs JUST_FOUND, CONNECTED,
     * READY_FOR_PAIRING, RELYED, PAIRED (1 to 5). The list is emptied by clearAll. The GATT
     * callbacks change it from a Bluetooth thread while the UI thread reads it, so it is copied on
     * each write.
     */
    private CopyOnWriteArrayList<TBPillowConnectionObject> potentialDevices;
    private BluetoothAdapter mBluetoothAdapter;


    /**
     * Registered in onResume and removed in onPause, so it only reacts while this screen is in the
     * foreground. It acts only when the ready index matches this screen's pillowIndex: index 0
     * goes on to TBTraditionBTActivity, any other index to TBPairingDoneActivity, and this screen
     * finishes.
     */
    TBPillowEventListener listener;
    private LeScanCallback mLeScanCallback = new LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only devices advertising the name BrisariaTrack are considered. Each result
                    // is handled on the UI thread.
                    if (device.getName() != null && device.getName().equals("BrisariaTrack")) {
                        if (device.getAddress() == null) {
                            Log.i(TAG, "address null");
                            return;
                        }
                        // A device advertises many times during one scan, so this keeps a single
                        // entry, and a single connection attempt, per address.
                        if (getTBDevice(device.getAddress()) != null) {
                            Log.i(TAG, "already connected");
                            return;
                        }
                        TBPillowConnectionObject tb = new TBPillowConnectionObject();
                        tb.macAddress = device.getAddress();
                        tb.state = JUST_FOUND;
                        tb.device = device;
                        potentialDevices.add(tb);
                        // autoConnect false makes this a direct connection attempt. Its handle is
                        // kept so that clearAll closes an attempt that never connects.
                        tb.gatt = device.connectGatt(TBPairingActivity.this, false, mGattCallback);
                    }
                }
            });
        }
    };

    /**
     * Releases every candidate's connection with disconnect followed by close, empties the list
     * and stops the scan. It runs when pairing ends, from both failure dialogs and from onPause,
     * so no GATT handle outlives the attempt that opened it.
     */
    private void clearAll() {
        for (TBPillowConnectionObject d : potentialDevices) {
            if (d.gatt!=null){
                d.gatt.disconnect();
                d.gatt.close();
            }
        }
        potentialDevices.clear();
        // getAdapter returns null on hardware without Bluetooth, where no scan ever started.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Linear search by address, called from both the UI thread and the GATT callback thread. It
     * returns null for an address that was never added, or that has since been removed or cleared,
     * and every caller checks for that null before using the entry.
     */
    private TBPillowConnectionObject getTBDevice(String macAddress) {
        for (TBPillowConnectionObject temp : potentialDevices) {
            if (macAddress.equals(temp.macAddress)) {
                return temp;
            }
        }
        return null;
    }

    TextView mTitleTV, mDescTV;
    ImageView mIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // TAG is set before super.onCreate, so that any logging done during the base onCreate
        // already uses this name.
        TAG="TBPairingActivity";
        super.onCreate(savedInstanceState);


        // setStatusBarColor and the system bar background flag exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x80808080);
        }
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A missing extra defaults to 0, which is the main pillow; every branch on pillowIndex
        // below treats 0 as main and any other value as second.
        pillowIndex=getIntent().getIntExtra("pillowIndex",0);
        potentialDevices=new CopyOnWriteArrayList<TBPillowConnectionObject>();

        listener=new TBPillowEventListener() {
            @Override
            protected  void onPillowReadyForCommunication(int readyIndex){
                Log.i(TAG,"onPillowReadyForCommunication"+readyIndex);
                if (readyIndex==pillowIndex) {
                    if (pillowIndex == 0) {
                        Intent intent = new Intent(TBPairingActivity.this, TBTraditionBTActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(TBPairingActivity.this, TBPairingDoneActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        };



        titleTextView.setTextColor(getResources().getColor(R.color.colorMainBlue));
        if (pillowIndex==0) {
            titleTextView.setText(getResources().getString(R.string.pairing_main_pillow));
        }else{
            titleTextView.setText(getResources().getString(R.string.pairing_second_pillow));
        }
        rightTextBtn.setTextColor(getResources().getColor(R.color.colorMainBlue));
        rightTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightTextBtn.setVisibility(View.VISIBLE);
        rightImageBtn.setVisibility(View.GONE);
        leftImageBtn.setVisibility(View.GONE);
        setContentView(R.layout.activity_pairing);
        mIV = findViewById(R.id.pairng_search_pillow_img);
        mSearchButton = findViewById(R.id.pairng_search_pillow_btn);
        mProgressBar = findViewById(R.id.pairing_progress);
        TBUtil.setRoundedDrawable(this, mSearchButton, getResources().getColor(R.color.colorMainBlue), getResources().getColor(R.color.colorMainBlue), 2, 30);
        // The checks run in order: no adapter or Bluetooth off shows the Bluetooth dialog,
        // location off shows the location dialog, and only after both pass is permission
        // considered. When requestLocationPermissionIfNeed returns true this tap starts no search,
        // and the user has to tap again.
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBluetoothAdapter == null) {
                    popBluetoothNotEnableDialog();
                    return;
                }

                if (!mBluetoothAdapter.isEnabled()) {
                    popBluetoothNotEnableDialog();
                } else if (!isLocationEnabled(TBPairingActivity.this)) {
                    popLocationNotEnableDialog();
                } else {
                    if (requestLocationPermissionIfNeed()) {
                        return;
                    }
                    startSearching();
                }
            }
        });
        mTitleTV = findViewById(R.id.pairng_search_pillow_titile);
        mDescTV = findViewById(R.id.pairng_search_pillow_desc);
        if (pillowIndex == 0) {
            mDescTV.setText(R.string.pairing_search_desc_main);
        } else {
            mDescTV.setText(R.string.pairing_search_desc_second);
        }
        searchTimeoutHandler=new Handler();
        pairingTimeoutHandler=new Handler();
        changeImageHandler=new Handler();
        // Asked once at creation as well, so the permission prompt can appear before the first
        // tap.
        requestLocationPermissionIfNeed();
    }

    /**
     * Runs on a Bluetooth binder thread, not the UI thread. Only onCharacteristicChanged moves its
     * work to the UI thread; the other callbacks change potentialDevices and the entry states
     * directly from here.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                TBPillowConnectionObject d=getTBDevice(gatt.getDevice().getAddress());

                // Only an entry still in JUST_FOUND may move to CONNECTED and start discovery. A
                // connect event for an unknown address, or a second connect for one already past
                // JUST_FOUND, is closed and dropped instead.
                if (d!=null && d.state == JUST_FOUND) {
                    d.state = CONNECTED;
                    d.gatt=gatt;

                    Log.i(TAG, "Connected to GATT server: " + gatt.getDevice().getAddress());
                    Log.i(TAG,"Attempting to start service discovery:" + gatt.discoverServices());

                } else {
                    Log.w(TAG, "state != JUST_FOUND:" + (d != null ? d.state : "null"));
                    gatt.disconnect();
                    gatt.close();
                    if (d!=null) {
                        potentialDevices.remove(d);
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Once the entry is removed, getTBDevice no longer finds the address, so a later
                // scan result for the same pillow can add it again while the scan is still
                // running.
                TBPillowConnectionObject d=getTBDevice(gatt.getDevice().getAddress());
                if (d!=null) {
                    if (d.gatt != null) {
                        d.gatt.disconnect();
                        d.gatt.close();
                    }
                    potentialDevices.remove(d);
                }

                Log.i(TAG, "Disconnected from GATT server: " + gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            TBPillowConnectionObject d=getTBDevice(gatt.getDevice().getAddress());
            // Discovery only proceeds for an entry in CONNECTED. This keeps a repeated discovery
            // result from starting notification setup a second time.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered " + gatt.getDevice().getAddress());
                if (d == null || d.state!=CONNECTED){
                    return;
                }
                d.state=READY_FOR_PAIRING;


                BluetoothGattService s = gatt.getService(UUID.fromString("d44bc439-abfd-45a2-b575-925416129500"));
                if (s != null) {

                    d.writeCharacteristic = s.getCharacteristic(UUID.fromString("d44bc439-abfd-45a2-b575-925416129600"));
                    d.notiCharacteristic = s.getCharacteristic(UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"));
                    Log.i(TAG,"d.writeCharacteristic"+d.writeCharacteristic);
                    Log.i(TAG,"d.notiCharacteristic"+d.notiCharacteristic);
                    // Both characteristics are required. Notifications are enabled here and on the
                    // pillow, through its client configuration descriptor; the first 10 command is
                    // written once that is done (onDescriptorWrite), so its reply can be received.
                    // Otherwise the device is disconnected and removed below.
                    if (d.writeCharacteristic != null && d.notiCharacteristic != null) {
                        d.gatt.setCharacteristicNotification(d.notiCharacteristic, true);
                        BluetoothGattDescriptor descriptor = d.notiCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        d.gatt.writeDescriptor(descriptor);
                        return;
                    }
                }
                if (d != null) {
                    d.gatt.disconnect();
                    d.gatt.close();
                    potentialDevices.remove(d);
                }
            } else {
                // A failed discovery closes the connection whether or not an entry exists; the
                // entry, if any, is dropped.
                Log.w(TAG, "onServicesDiscovered received: " + status);
                gatt.disconnect();
                gatt.close();
                if (d!=null) {
                    potentialDevices.remove(d);
                }
            }
        }

        // Runs for any status. Because d is looked up by address, nothing is written for a device
        // already removed from the list.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            TBPillowConnectionObject d=getTBDevice(gatt.getDevice().getAddress());
            if (d != null) {
                writeData(d, "10");
            }
        }

        // Only logs. Write completion never advances a state; each step of the exchange is driven
        // by the pillow's notification reply.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.i(TAG, "onCharacteristicWrite" + gatt.getDevice().getAddress());
            String value_string = String.valueOf(HexUtil.encodeHex(characteristic.getValue()));
            Log.i(TAG, "value： " + value_string);
        }

        // The reply is handed to the UI thread because onNotificationReceived updates views and
        // starts the timeout handlers. The entry is looked up there, at run time, so it can be
        // null if it was cleared in the meantime.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged" + gatt.getDevice().getAddress());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNotificationReceived(getTBDevice(gatt.getDevice().getAddress()), characteristic.getValue());
                }
            });
        }

        // Nothing is read from the pillow; all data arrives through notifications.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
        }
    };

    /**
     * The timeout is posted before scanning starts. After SCAN_PERIOD (10 s) the scan stops. The
     * not-found dialog appears if no candidate remains in the list then; else, since none has
     * answered yet, the candidates get PAIRING_PERIOD before popPairingError.
     */
    private void startSearching() {
        changeToSearchingLayout();

        searchTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                if (potentialDevices.size()==0){
                    popPillowNotFound();
                } else {
                    pairingTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            popPairingError();
                        }
                    }, PAIRING_PERIOD);
                }
            }
        },SCAN_PERIOD);
        // The scan starts after its timeout is posted, so a scan is never left running without a
        // stop scheduled.
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }


    /**
     * The search button is made invisible, so a second search cannot be started from it while this
     * one runs. The image loop reposts itself every 250 ms until changeImageHandler is cleared,
     * which happens on a 2b00 reply, in both failure dialogs and in onPause.
     */
    private void changeToSearchingLayout() {
       imgCount = 0;
        mSearchButton.setVisibility(View.INVISIBLE);
        mDescTV.setVisibility(View.VISIBLE);
        mTitleTV.setText(getText(R.string.pairing_searching_title));
        if (pillowIndex==0) {
            mDescTV.setText(getText(R.string.pairing_searching_desc_main));
        }else{
            mDescTV.setText(getText(R.string.pairing_searching_desc_second));
        }
        mIV.setImageResource(R.mipmap.bg_searching_pillow_4);
        changeImageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (imgCount == 0) {
                    mIV.setImageResource(R.mipmap.bg_searching_pillow_3);
                } else if (imgCount == 1) {
                    mIV.setImageResource(R.mipmap.bg_searching_pillow_2);
                } else if (imgCount == 2) {
                    mIV.setImageResource(R.mipmap.bg_searching_pillow_1);
                } else if (imgCount == 3) {
                    mIV.setImageResource(R.mipmap.bg_searching_pillow);
                } else if (imgCount == 4) {
                    mIV.setImageResource(R.mipmap.bg_searching_pillow_4);
                }
                // imgCount takes the values 0 to 5. Values 0 to 4 each set one frame; at 5 no
                // frame changes and the post-increment test 5 >= 5 resets it to 0, so one cycle is
                // six ticks, or 1.5 s.
                if (imgCount++ >= 5) {
                    imgCount = 0;
                }
                changeImageHandler.postDelayed(this, 250);
            }
        }, 250);
    }
    Handler changeImageHandler;
    /**
     * Static, so the value is shared by every instance of this activity; changeToSearchingLayout
     * resets it to 0 each time a search starts.
     */
    static int imgCount = 0;

    /**
     * Replies are read as hex text, two characters per byte, and the first byte selects the step.
     * For example, bytes 41 xx 01 encode as "41xx01": the header is characters 0 to 2, "41", and
     * the rest state is characters 4 to 6, "01". Headers 41, 11 and 00 act only on an entry in the
     * matching prior state, so a repeated or out-of-order reply is ignored.
     */
    private void onNotificationReceived(TBPillowConnectionObject d, byte[] value)
    {
        // The entry may have been removed or cleared after the notification was queued.
        if (d == null) {
            return;
        }
        Log.i(TAG,d.macAddress+" onNotificationReceived: "+HexUtil.encodeHexStr(value));

        String value_string = String.valueOf(HexUtil.encodeHex(value));
        String header=value_string.substring(0,2);
        Log.i(TAG,"header： "+header);
        // A 10 reply answers the 10 sent after discovery. It cancels the scan timeout so
        // popPillowNotFound cannot fire. It then allows PAIRING_PERIOD (20 s), from the latest 10
        // reply, for the rest of the exchange before popPairingError.
        if (header.equals("10")){
            searchTimeoutHandler.removeCallbacksAndMessages(null);
            pairingTimeoutHandler.removeCallbacksAndMessages(null);
            pairingTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    popPairingError();
                }
            }, PAIRING_PERIOD);
            // The scan timeout was just removed, so from here the scan keeps running until a 41
            // reply, a failure dialog or onPause stops it.
            writeData(d,"2b00");
        }else if (header.equals("2b")){
            // Only a second byte of 00 changes the screen. It stops the search animation and shows
            // the confirm image and text; any other value leaves the screen as it is.
            String string2B=value_string.substring(2,4);
            if (string2B.equals("00")){

                changeImageHandler.removeCallbacksAndMessages(null);
                if (pillowIndex==0) {
                    mTitleTV.setText(R.string.pairing_relying_title_main);
                } else {
                    mTitleTV.setText(R.string.pairing_relying_title_second);
                }
                mDescTV.setText(R.string.pairing_relying_desc);
                mIV.setImageResource(R.mipmap.bg_binding_confirm);
            }
        }else if (header.equals("41")){
            // READY_FOR_PAIRING to RELYED. Stopping the scan here keeps new candidates from
            // joining once one pillow has answered this step. Hiding rightTextBtn removes the
            // finish button while the loading dialog is shown.
            if (d.state!=READY_FOR_PAIRING){
                return;
            }
            d.state=RELYED;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            showLoadingDialog();
            rightTextBtn.setVisibility(View.GONE);
            String restState=value_string.substring(4,6);
            // A command is sent only when the rest state is 01; its second byte follows
            // pillowIndex: 110101 for the main pillow, 110001 for the second. With any other rest
            // state the entry stays in RELYED and waits for the pairing timeout.
            if (restState.equals("01")){
                if (pillowIndex==0) {
                    writeData(d,"110101");
                }else {
                    writeData(d,"110001");
                }
            }
        }else if(header.equals("11")){
            // RELYED to PAIRED; 0000 then asks for the reply that carries the pillow's identity.
            if (d.state!=RELYED){
                return;
            }
            d.state=PAIRED;

            mTitleTV.setText(R.string.syning);
            writeData(d,"0000");
        }else if (header.equals("00")){
            if (d.state!=PAIRED){
                return;
            }
            // A 9-byte reply gives 18 hex characters. Bytes 3 to 8 (characters 4 to 16, twelve
            // characters) become pillowID and byte 9 (characters 16 to 18) becomes pillowVersion.
            String pillowID=value_string.substring(4,16);
            String pillowVersion=value_string.substring(16,18);
            Log.i(TAG,"pairing done pillowIndex: "+pillowIndex);
            // Cancelling the pairing timeout first keeps popPairingError from firing once pairing
            // has succeeded.
            pairingTimeoutHandler.removeCallbacksAndMessages(null);
            // Both branches store the same local defaults except the reminder flag: true for the
            // main pillow, false for the second. The web calls differ in two arguments: 474 or 0
            // in the fifth, and 0 or 1 in the eighth. In both branches the web result is only
            // logged; the local save does not depend on it.
            if (pillowIndex==0){
                TBPillowManager.getInstance().mainPillow.setMacAddress(d.macAddress);
                TBPillowManager.getInstance().mainPillow.setState(TBPillow.PAIRED);
                TBPillowManager.getInstance().mainPillow.setPillowID(pillowID);
                TBPillowManager.getInstance().mainPillow.setPillowVersion(pillowVersion);
                TBPillowManager.getInstance().mainPillow.setIsAutoMassageEnabled(false);
                TBPillowManager.getInstance().mainPillow.setIsPowerOnMassageEnabled(false);
                TBPillowManager.getInstance().mainPillow.setAutoMassageDuration(5);
                TBPillowManager.getInstance().mainPillow.setAutoMassageInterval(30);
                TBPillowManager.getInstance().mainPillow.setIsReminderEnabled(true);
                TBPillowManager.getInstance().mainPillow.setSoundMode(0);
                TBPillowManager.getInstance().mainPillow.setFm(474);
                TBPillowManager.getInstance().mainPillow.setLastMassageTime(0);
                TBPillowManager.getInstance().mainPillow.setLastMassageDate(TBUtil.getStringFromDate(new Date(0)));
                TBPillowManager.getInstance().mainPillow.save();

                StringRequest request= TBWebApiManager.getInstance().setPillowInfo(
                        pillowID,
                        1,
                        0,
                        0,
                        474,
                        0,
                        1,
                        0,
                        new TBWebApiManager.SetPillowInfoListener() {

                            @Override
                            public void onSetPillowInfoFailed() {
                                Log.i(TAG,"onSetPillowInfoFailed");
                            }

                            @Override
                            public void onSetPillowInfoSucessed(TBWebParentResult webResult) {
                                Log.i(TAG,"onSetPillowInfoSucessed"+webResult.getSuccess());

                            }

                        }
                );
                ((App)this.getApplication()).mQueue.add(request);

            }else{
                StringRequest request= TBWebApiManager.getInstance().setPillowInfo(
                        pillowID,
                        1,
                        0,
                        0,
                        0,
                        0,
                        1,
                        1,
                        new TBWebApiManager.SetPillowInfoListener() {

                            @Override
                            public void onSetPillowInfoFailed() {
                                Log.i(TAG, "onSetPillowInfoFailed");
                            }

                            @Override
                            public void onSetPillowInfoSucessed(TBWebParentResult webResult) {
                                Log.i(TAG, "onSetPillowInfoSucessed" + webResult.getSuccess());
                            }

                        }
                );
                ((App)this.getApplication()).mQueue.add(request);

                TBPillowManager.getInstance().secondPillow.setMacAddress(d.macAddress);
                TBPillowManager.getInstance().secondPillow.setState(TBPillow.PAIRED);
                TBPillowManager.getInstance().secondPillow.setPillowID(pillowID);
                TBPillowManager.getInstance().secondPillow.setPillowVersion(pillowVersion);
                TBPillowManager.getInstance().secondPillow.setIsAutoMassageEnabled(false);
                TBPillowManager.getInstance().secondPillow.setIsPowerOnMassageEnabled(false);
                TBPillowManager.getInstance().secondPillow.setAutoMassageDuration(5);
                TBPillowManager.getInstance().secondPillow.setAutoMassageInterval(30);
                TBPillowManager.getInstance().secondPillow.setIsReminderEnabled(false);
                TBPillowManager.getInstance().secondPillow.setSoundMode(0);
                TBPillowManager.getInstance().secondPillow.setFm(474);
                TBPillowManager.getInstance().secondPillow.setLastMassageTime(0);
                TBPillowManager.getInstance().secondPillow.setLastMassageDate(TBUtil.getStringFromDate(new Date(0)));
                TBPillowManager.getInstance().secondPillow.save();
            }
            // clearAll closes this screen's temporary connection before the manager is asked to
            // reconnect, so only the manager's connection is left. Leaving this screen then waits
            // for the listener's ready callback.
            clearAll();
            TBPillowManager.getInstance().startReconnectIfNeed();


        }

    }

    /**
     * Shown when the pairing timeout fires. It stops the scan, closes every candidate and halts
     * the animation. The dialog cannot be dismissed by back or by an outside tap: retry calls
     * startSearching, which resets the layout and the timers, and cancel finishes the activity.
     */
    private void popPairingError() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        clearAll();
        changeImageHandler.removeCallbacksAndMessages(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        builder.setTitle(R.string.pairing_pillow_pairing_error);
        builder.setMessage(R.string.pairing_pillow_not_found_desc);

        builder.setPositiveButton(R.string.pairing_research, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                startSearching();
            }
        });
        builder.setNegativeButton(R.string.cancel_pairing, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                return;
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Shown when the scan period ends with no candidate in the list. It tears down in the same
     * order as popPairingError and offers the same two choices; only the title depends on
     * pillowIndex.
     */
    private void popPillowNotFound() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        clearAll();
        changeImageHandler.removeCallbacksAndMessages(null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        if (pillowIndex==0){
        builder.setTitle(R.string.pairing_pillow_not_found_main);
        }else{
            builder.setTitle(R.string.pairing_pillow_not_found_second);
        }
        builder.setMessage(R.string.pairing_pillow_not_found_desc);
        builder.setPositiveButton(R.string.pairing_research, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                startSearching();
            }
        });
        builder.setNegativeButton(R.string.cancel_pairing, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                return;
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The hex text is turned into raw bytes first, so "110101" becomes three bytes, 11 01 01. Both
     * writeCharacteristic and gatt have to be set, which happens only after onServicesDiscovered
     * found both characteristics.
     */
    private void writeData(TBPillowConnectionObject d, String value_string){
        d.writeCharacteristic.setValue(HexUtil.hexStringToBytes(value_string));
        d.gatt.writeCharacteristic(d.writeCharacteristic);
    }
    int pillowIndex;


    /**
     * Leaving the foreground abandons any pairing in progress: every connection is closed, the
     * listener is removed and all three handlers are emptied, so no timeout or animation step runs
     * afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        clearAll();
        TBPillowManager.getInstance().removeListener(listener);
        changeImageHandler.removeCallbacksAndMessages(null);
        searchTimeoutHandler.removeCallbacksAndMessages(null);
        pairingTimeoutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TBPillowManager.getInstance().addListener(listener);
    }

}
