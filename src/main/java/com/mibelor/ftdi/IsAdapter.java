/*
 * Lets stream code read from an FT_Device by polling its receive queue every 5 ms, then reading at
 * most what is queued, so one call can return fewer bytes than asked.
 */
package com.mibelor.ftdi;

import com.ftdi.j2xx.FT_Device;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over an FT_Device. A read blocks until data comes, and fails once the device is
 * closed.
 */
public class IsAdapter extends InputStream {

	private final FT_Device ftDev;

	public IsAdapter(FT_Device ftDev) {
		this.ftDev = ftDev;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		read(b, 0, 1);
		// Masks to 0..255; this stream never returns -1, since the read above waits or throws.
		return b[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int available;
		while ((available = ftDev.getQueueStatus()) == 0) {
			if (!ftDev.isOpen()) {
				throw new IOException("FTDI device closed");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		// Example: with 3 bytes queued and len 10, 3 bytes are read and 3 is returned.
		byte[] data = new byte[Math.min(available, len)];
		int n = ftDev.read(data, data.length);
		if (n < 0) {
			throw new IOException("FTDI read failed");
		}
		System.arraycopy(data, 0, b, off, n);
		return n;
	}
}
