/*
 * Stand-in for FTDI's D2XX device handle (not this product's code): an open device over the pair of
 * streams that a run attached to D2xxManager. Line settings are kept, not applied.
 */
package com.ftdi.j2xx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FT_Device {

	private final InputStream in;
	private final OutputStream out;
	private volatile boolean open = true;

	FT_Device(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	/** Bytes waiting to be read; 0 when closed or when the device side has failed. */
	public int getQueueStatus() {
		try {
			return open ? in.available() : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	/** Reads exactly length bytes; returns -1 when closed or the device side has failed. */
	public int read(byte[] data, int length) {
		int done = 0;
		try {
			while (open && done < length) {
				int n = in.read(data, done, length - done);
				if (n < 0) {
					return -1;
				}
				done += n;
			}
		} catch (IOException e) {
			return -1;
		}
		return open ? done : -1;
	}

	public int write(byte[] data) {
		if (!open) {
			return -1;
		}
		try {
			out.write(data);
			return data.length;
		} catch (IOException e) {
			return -1;
		}
	}

	public boolean setBitMode(byte mask, byte bitMode) {
		return open;
	}

	public boolean setBaudRate(int baudRate) {
		return open;
	}

	public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
		return open;
	}

	public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
		return open;
	}

	public boolean setLatencyTimer(byte latency) {
		return open;
	}
}
