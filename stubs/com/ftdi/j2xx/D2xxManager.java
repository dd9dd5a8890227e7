/*
 * Stand-in for FTDI's D2XX driver for Android (not this product's code; no registry serves it).
 * It lists and opens the devices that a run attaches to it, each a pair of streams (for example a
 * stand-in terminal's); with none attached it lists none.
 */
package com.ftdi.j2xx;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class D2xxManager {

	private static final D2xxManager instance = new D2xxManager();

	private static final List<Object[]> attached = new ArrayList<Object[]>();

	public static class D2xxException extends IOException {

		private static final long serialVersionUID = 1L;

		public D2xxException(String message) {
			super(message);
		}
	}

	public static class FtDeviceInfoListNode {
		public int id;
		public int location;
		public int type;
		public String serialNumber;
		public String description;
	}

	public static D2xxManager getInstance(Context context) throws D2xxException {
		if (context == null) {
			throw new D2xxException("no context");
		}
		return instance;
	}

	/** Attaches a device: what the SDK writes goes to toDevice, what it reads comes from fromDevice. */
	public static synchronized void attach(InputStream fromDevice, OutputStream toDevice) {
		attached.add(new Object[] { fromDevice, toDevice });
	}

	public static synchronized void detachAll() {
		attached.clear();
	}

	public synchronized int createDeviceInfoList(Context context) {
		return attached.size();
	}

	public synchronized int getDeviceInfoList(int numDevs, FtDeviceInfoListNode[] deviceList) {
		int n = Math.min(numDevs, attached.size());
		for (int i = 0; i < n; i++) {
			FtDeviceInfoListNode node = new FtDeviceInfoListNode();
			node.id = i;
			node.location = i;
			node.type = 5;
			node.serialNumber = "FT" + (1000 + i);
			node.description = "USB <-> Serial";
			deviceList[i] = node;
		}
		return n;
	}

	public synchronized FT_Device openByIndex(Context context, int index) {
		if (index < 0 || index >= attached.size()) {
			return null;
		}
		Object[] streams = attached.get(index);
		return new FT_Device((InputStream) streams[0], (OutputStream) streams[1]);
	}
}
