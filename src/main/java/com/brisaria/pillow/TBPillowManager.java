package com.brisaria.pillow;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.brisaria.record.TBInformationUpdater;
import com.brisaria.sharedpreference.TBSharedPreferenceManager;
import com.brisaria.util.HexUtil;
import com.brisaria.util.TBUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The app's link to its two pillows (index 0 main, 1 second) over Bluetooth LE. Commands are
 * written as hex on ...129600, one at a time; the pillow answers each on ...129601 with a report
 * of the same first byte, and reports some events by itself:
 *
 *  10                hello                                  -> 10
 *  2b00              start binding, wait for a head         -> 2b00, then 41 when a head rests
 *  11 MM BB          bind (BB 01) / unbind (BB 00) as main (MM 01) or second (MM 00) -> 11 MM BB
 *  0000              ask ID and version                     -> 00 BB IIIIIIIIIIII VV (BB bound)
 *  21 LL             rest level 0-2                         -> 21 LL
 *  22 FFFF           FM frequency                           -> 22 FFFF
 *  23 NN RR..        massage routine for slot NN            -> 23 NN RRRR (its first three bytes)
 *  24 MM             sound mode                             -> 24 MM
 *  25 OO             driving reminder on / off              -> 25 OO
 *  26 OO             power-on massage on / off              -> 26 OO
 *  27 OO II DD       auto massage on / off, interval, duration (minutes) -> 27 OO II DD
 *  28 OO TT SSSS AA  massage start (OO 01) / stop (OO 00), type, seconds, auto -> 28 state
 *  2a VV             play voice prompt VV                   -> 2a VV
 * Reports:
 *  28 MM EEEE SSSS   massage state: MM 01 running, EEEE seconds since it began, SSSS its length
 *                    (ffff: refused, the phone is in a call); also sent when a massage ends
 *  41 LL HH          head rests (HH 01) / is released (HH 00) on rest level LL
 *  42                sharp turn
 *  43 01             classic Bluetooth connected
 */
public class TBPillowManager {
    private String TAG = "TBPillowManager";

    private static final UUID SERVICE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129500");
    private static final UUID WRITE = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
    private static final UUID NOTIFY = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
    /** The client configuration descriptor, through which the pillow is asked to notify. */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Connection states: connecting, checking the pillow's ID, ready.
     */
    private static final int CONNECTING = 1, CHECKING = 2, READY = 3;

    private static TBPillowManager instance;

    public TBPillow mainPillow;
    public TBPillow secondPillow;

    private ArrayList<TBPillowEventListener> listeners = new ArrayList<>();
    private ArrayList<TBPillowConnectionObject> connections = new ArrayList<>();
    /**
     * The ready connection of each pillow, by index.
     */
    private TBPillowConnectionObject[] links = new TBPillowConnectionObject[2];
    private LinkedList<Pair<TBPillowConnectionObject, String>> writeQueue = new LinkedList<>();
    private TBPillowConnectionObject writing;
    private ArrayList<String> rejectedAddresses = new ArrayList<>();
    private boolean isScanning = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static TBPillowManager getInstance() {
        if (instance == null) {
            instance = new TBPillowManager();
        }
        return instance;
    }

    private TBPillowManager() {
        mainPillow = loadPillow(TBSharedPreferenceManager.getInstance().read("MAIN_PILLOW", ""), 0);
        secondPillow = loadPillow(TBSharedPreferenceManager.getInstance().read("SECOND_PILLOW", ""), 1);
    }

    private TBPillow loadPillow(String json, int index) {
        TBPillow pillow = JSON.parseObject(json, TBPillow.class);
        if (pillow == null) {
            pillow = new TBPillow();
            pillow.setState(TBPillow.UNPAIRED);
            pillow.setIsAutoMassageEnabled(false);
            pillow.setIsPowerOnMassageEnabled(false);
            pillow.setIsReminderEnabled(false);
        }
        pillow.setPillowIndex(index);
        pillow.setIsReadyForCommunication(false);
        return pillow;
    }

    private TBPillow getPillow(int index) {
        return index == 0 ? mainPillow : secondPillow;
    }

    /**
     * Called once when the app starts.
     */
    public void removeBadRecord() {
        TBInformationUpdater.getInstance().removeBadRecord();
    }

    public void addListener(TBPillowEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TBPillowEventListener listener) {
        listeners.remove(listener);
    }

    private interface Event {
        void send(TBPillowEventListener listener);
    }

    /**
     * Listeners may remove themselves while being told, so a copy is walked.
     */
    private void tell(Event event) {
        for (TBPillowEventListener listener : new ArrayList<>(listeners)) {
            event.send(listener);
        }
    }

    /**
     * Connects every paired pillow that has no connection yet. autoConnect waits for a pillow
     * that is out of range.
     */
    public void startReconnectIfNeed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i < 2; i++) {
            String mac = getPillow(i).getMacAddress();
            if (getPillow(i).getState() == TBPillow.PAIRED && mac != null && !mac.isEmpty()
                    && getConnection(mac) == null && adapter != null && adapter.isEnabled()) {
                connect(adapter.getRemoteDevice(mac));
            }
        }
    }

    /**
     * Scans for the pillows restored from the server (known ID, no address yet) until all are
     * found.
     */
    public void startRestoreIfNeed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!isScanning && isWaitingForRestore() && adapter != null && adapter.isEnabled()) {
            rejectedAddresses.clear();
            isScanning = adapter.startLeScan(scanCallback);
        }
    }

    private boolean isWaitingForRestore() {
        return mainPillow.getState() == TBPillow.WAITING_FOR_RESTORE || secondPillow.getState() == TBPillow.WAITING_FOR_RESTORE;
    }

    private void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (isScanning && adapter != null) {
            adapter.stopLeScan(scanCallback);
        }
        isScanning = false;
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> handler.post(() -> {
        String mac = device.getAddress();
        if ("BrisariaTrack".equals(device.getName()) && mac != null && getConnection(mac) == null
                && !rejectedAddresses.contains(mac) && isWaitingForRestore()) {
            connect(device);
        }
    });

    private void connect(BluetoothDevice device) {
        Log.i(TAG, "connect " + device.getAddress());
        TBPillowConnectionObject c = new TBPillowConnectionObject();
        c.device = device;
        c.macAddress = device.getAddress();
        c.state = CONNECTING;
        connections.add(c);
        // connectGatt makes no use of its context, and the manager has none of its own.
        c.gatt = device.connectGatt(null, true, gattCallback);
        if (c.gatt == null) {
            connections.remove(c);
        }
    }

    private TBPillowConnectionObject getConnection(String mac) {
        for (TBPillowConnectionObject c : connections) {
            if (mac.equals(c.macAddress)) {
                return c;
            }
        }
        return null;
    }

    private TBPillowConnectionObject getConnection(BluetoothGatt gatt) {
        for (TBPillowConnectionObject c : connections) {
            if (c.gatt == gatt) {
                return c;
            }
        }
        return null;
    }

    private int getIndex(TBPillowConnectionObject c) {
        return links[0] == c ? 0 : links[1] == c ? 1 : -1;
    }

    /**
     * The system calls back on its own threads; all handling runs on the main looper.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            handler.post(() -> onConnectionStateChanged(gatt, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            handler.post(() -> onServicesFound(gatt, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                TBPillowConnectionObject c = getConnection(gatt);
                if (c != null && c.state == CHECKING) {
                    write(c, "10");
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                if (writing != null && writing.gatt == gatt) {
                    writing = null;
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            handler.post(() -> onNotificationReceived(gatt, value));
        }
    };

    private void onConnectionStateChanged(BluetoothGatt gatt, int newState) {
        TBPillowConnectionObject c = getConnection(gatt);
        if (c == null) {
            return;
        }
        Log.i(TAG, "onConnectionStateChange " + c.macAddress + " " + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED && c.state == CONNECTING) {
            c.state = CHECKING;
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean wasReady = getIndex(c) >= 0;
            drop(c);
            if (wasReady) {
                startReconnectIfNeed();
            }
        }
    }

    private void onServicesFound(BluetoothGatt gatt, int status) {
        TBPillowConnectionObject c = getConnection(gatt);
        if (c == null || c.state != CHECKING) {
            return;
        }
        BluetoothGattService s = gatt.getService(SERVICE);
        if (status == BluetoothGatt.GATT_SUCCESS && s != null) {
            c.writeCharacteristic = s.getCharacteristic(WRITE);
            c.notiCharacteristic = s.getCharacteristic(NOTIFY);
        }
        if (c.writeCharacteristic == null || c.notiCharacteristic == null) {
            drop(c);
            return;
        }
        // The 10 goes out once the pillow has been asked to notify (onDescriptorWrite).
        gatt.setCharacteristicNotification(c.notiCharacteristic, true);
        BluetoothGattDescriptor descriptor = c.notiCharacteristic.getDescriptor(CLIENT_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Closes a connection and forgets its pending writes; a ready pillow is reported lost.
     */
    private void drop(TBPillowConnectionObject c) {
        connections.remove(c);
        for (Iterator<Pair<TBPillowConnectionObject, String>> it = writeQueue.iterator(); it.hasNext(); ) {
            if (it.next().first == c) {
                it.remove();
            }
        }
        c.gatt.disconnect();
        c.gatt.close();
        final int index = getIndex(c);
        if (index >= 0) {
            links[index] = null;
            getPillow(index).setIsReadyForCommunication(false);
            if (index == 0) {
                handler.removeCallbacks(heartbeat);
                TBInformationUpdater.getInstance().disconnected();
            }
            tell(l -> l.onPillowDisconnected(index));
        }
        if (writing == c) {
            writing = null;
            writeNext();
        }
    }

    private void write(int index, String hex) {
        if (links[index] == null) {
            Log.i(TAG, "pillow " + index + " not ready, dropped " + hex);
            return;
        }
        write(links[index], hex);
    }

    private void write(TBPillowConnectionObject c, String hex) {
        writeQueue.add(Pair.create(c, hex));
        writeNext();
    }

    /**
     * One write at a time: the next goes out when the last one's onCharacteristicWrite came.
     */
    private void writeNext() {
        while (writing == null && !writeQueue.isEmpty()) {
            Pair<TBPillowConnectionObject, String> next = writeQueue.poll();
            Log.i(TAG, "write " + next.first.macAddress + " " + next.second);
            next.first.writeCharacteristic.setValue(HexUtil.hexStringToBytes(next.second));
            if (next.first.gatt.writeCharacteristic(next.first.writeCharacteristic)) {
                writing = next.first;
            }
        }
    }

    private void onNotificationReceived(BluetoothGatt gatt, byte[] v) {
        TBPillowConnectionObject c = getConnection(gatt);
        if (c == null || v == null || v.length == 0) {
            return;
        }
        final String hex = String.valueOf(HexUtil.encodeHex(v));
        Log.i(TAG, c.macAddress + " onNotificationReceived: " + hex);
        String header = hex.substring(0, 2);
        if (c.state == CHECKING) {
            if (header.equals("10")) {
                write(c, "0000");
            } else if (header.equals("00")) {
                // Laid out as TBPairingActivity reads it: the ID in hex chars 4 to 16.
                checkPillowID(c, hex.substring(4, 16));
            }
            return;
        }
        final int i = getIndex(c);
        if (i < 0) {
            return;
        }
        switch (header) {
            case "11":
                if (v[2] == 0) {
                    tell(l -> l.onPillowUnpaired(i));
                }
                break;
            case "21":
                tell(l -> l.onRestLevelChanged(v[1], i));
                break;
            case "22":
                tell(l -> l.onFMChanged(word(v, 1), i));
                break;
            case "23":
                tell(l -> l.onMassageRoutineCofirmed(hex.substring(0, 8), i));
                break;
            case "24":
                tell(l -> l.onSoundModeChanged(v[1], i));
                break;
            case "25":
                tell(l -> l.onReminderChanged(v[1], i));
                break;
            case "26":
                tell(l -> l.onPowerOnMassageChanged(v[1], i));
                break;
            case "27":
                tell(l -> l.onAutoMassageChanged(v[1], v[2] & 0xff, v[3] & 0xff, i));
                break;
            case "28":
                onMassageState(i, v[1] == 1, word(v, 2), word(v, 4));
                break;
            case "41":
                final boolean rested = v[2] == 1;
                if (i == 0) {
                    TBInformationUpdater.getInstance().relyStateChangedTo(rested);
                }
                tell(l -> {
                    if (rested) {
                        l.onPillowRelyed();
                    } else {
                        l.onPillowReleaseed();
                    }
                });
                break;
            case "42":
                if (i == 0) {
                    TBInformationUpdater.getInstance().sharpTurn();
                }
                break;
            case "43":
                tell(l -> l.onPillowTraditionalBTConnected(i));
                break;
        }
    }

    private static int word(byte[] v, int at) {
        return (v[at] & 0xff) << 8 | (v[at + 1] & 0xff);
    }

    /**
     * A pillow answering with the ID of a paired pillow at its address, or of a pillow waiting for
     * restore, becomes that pillow's ready link; any other is let go.
     */
    private void checkPillowID(TBPillowConnectionObject c, String pillowID) {
        for (int i = 0; i < 2; i++) {
            TBPillow pillow = getPillow(i);
            boolean isPaired = pillow.getState() == TBPillow.PAIRED && c.macAddress.equals(pillow.getMacAddress());
            if (links[i] != null || !pillowID.equals(pillow.getPillowID())
                    || !(isPaired || pillow.getState() == TBPillow.WAITING_FOR_RESTORE)) {
                continue;
            }
            if (!isPaired) {
                pillow.setMacAddress(c.macAddress);
                pillow.setState(TBPillow.PAIRED);
                pillow.save();
                if (!isWaitingForRestore()) {
                    stopScan();
                }
            }
            c.state = READY;
            links[i] = c;
            pillow.setIsReadyForCommunication(true);
            if (i == 0) {
                TBInformationUpdater.getInstance().connected();
                handler.removeCallbacks(heartbeat);
                handler.postDelayed(heartbeat, 1000);
            }
            final int index = i;
            tell(l -> l.onPillowReadyForCommunication(index));
            return;
        }
        Log.i(TAG, "not our pillow: " + pillowID);
        rejectedAddresses.add(c.macAddress);
        drop(c);
    }

    /**
     * Keeps the pillow's massage in lastMassageDate / lastMassageDuration. A stopped massage is
     * made to end a second ago at the latest, so isMassaging() is false at once.
     */
    private void onMassageState(final int i, final boolean isMassaging, final int elapsed, final int duration) {
        if (duration != 65535) {
            TBPillow pillow = getPillow(i);
            pillow.setLastMassageDate(TBUtil.getStringFromDate(new Date(System.currentTimeMillis() - elapsed * 1000L)));
            pillow.setLastMassageDuration(isMassaging ? duration : Math.min(duration, elapsed - 1));
            pillow.save();
            if (i == 0) {
                TBInformationUpdater.getInstance().massageStateChangedTo(isMassaging);
            }
        }
        tell(l -> l.onMassageStateChanged(isMassaging, elapsed, duration, i));
    }

    /**
     * Once a second while the main pillow is ready, with the second of the minute on the uptime
     * clock the posting runs on.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 1000);
            TBInformationUpdater.getInstance().heartBeat((int) (SystemClock.uptimeMillis() / 1000 % 60));
        }
    };

    public void setRestLevel(int restLevel, int index) {
        write(index, String.format("21%02x", restLevel));
    }

    public void setFM(int fm, int index) {
        write(index, String.format("22%04x", fm));
    }

    public void setMassageRoutine(int index, String routine) {
        write(index, "23" + routine);
    }

    public void setSoundMode(int soundMode, int index) {
        write(index, String.format("24%02x", soundMode));
    }

    public void setReminder(int index, int isOn) {
        write(index, String.format("25%02x", isOn));
    }

    public void setPowerOnMassage(int index, int isOn) {
        write(index, String.format("26%02x", isOn));
    }

    public void setAutoMassage(int index, int isOn, int interval, int duration) {
        write(index, String.format("27%02x%02x%02x", isOn, interval, duration));
    }

    public void setMassageStart(int isOn, int type, int duration, int isAuto, int index) {
        write(index, String.format("28%02x%02x%04x%02x", isOn, type, duration, isAuto));
    }

    public void setVoice(int voice, int index) {
        write(index, String.format("2a%02x", voice));
    }

    public void unpair(int index) {
        write(index, index == 0 ? "110100" : "110000");
    }

    public void disconnect(int index) {
        if (links[index] != null) {
            drop(links[index]);
        }
    }

    /**
     * Both pillows and their connections go; fresh unpaired pillows take their place.
     */
    public void clearWhenLogout() {
        stopScan();
        for (TBPillowConnectionObject c : new ArrayList<>(connections)) {
            drop(c);
        }
        mainPillow = loadPillow("", 0);
        secondPillow = loadPillow("", 1);
    }
}
