/*
 * Bundles one pillow's Bluetooth device, GATT connection, notify and write characteristics, MAC
 * address and int state as public fields with no methods.
 */
package com.brisaria.pillow;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class TBPillowConnectionObject
{
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public String macAddress;
    public BluetoothGattCharacteristic notiCharacteristic;
    public int state;
    public BluetoothGattCharacteristic writeCharacteristic;  
    
}
