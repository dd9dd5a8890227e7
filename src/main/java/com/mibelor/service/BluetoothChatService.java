/*
 * Owns one RFCOMM socket to the terminal. connect stores the socket only after socket.connect
 * returns, so a failed attempt throws and leaves the previous socket in place; disconnect closes
 * the socket and clears it.
 */
package com.mibelor.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * The terminal's Bluetooth link: an RFCOMM socket to the serial-port profile.
 */
public class BluetoothChatService {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothSocket bsocket;

	public BluetoothChatService(Handler handler) {
	}

	public void connect(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		socket.connect();
		bsocket = socket;
	}

	public void disconnect() {
		if (bsocket != null) {
			try {
				bsocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The field is cleared even when close fails, so a second disconnect does nothing.
			bsocket = null;
		}
	}

	public BluetoothSocket getBsocket() {
		return bsocket;
	}
}
