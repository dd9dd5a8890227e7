/*
 * Abstract link contract for subclasses: setArgs takes a context, MAC address and handler; the
 * rest connect, disconnect and switch power.
 */
package com.mibelor.service;

import android.content.Context;
import android.os.Handler;

/**
 * The device link that BluedeviceManager provides.
 */
public abstract class BluetoothService {

	public abstract void setArgs(Context con, String macAddr, Handler mainHandle);

	public abstract int connBlueTooth();

	public abstract boolean disConnect();

	public abstract boolean openPower();

	public abstract boolean closePower();
}
