/*
 * Plain holder for a device's address, display name and group number.
 */
package com.zh.blelight;

public class MyBluetoothDevice {
    public String addr="";
    public String  deviceName="";
    public int group=0;
}
