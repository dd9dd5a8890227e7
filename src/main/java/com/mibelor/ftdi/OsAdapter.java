/*
 * Passes stream writes to an FT_Device, whose write takes a whole array, so each call copies out
 * the off..off+len slice; a negative device result becomes IOException.
 */
package com.mibelor.ftdi;

import com.ftdi.j2xx.FT_Device;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An OutputStream over an FT_Device.
 */
public class OsAdapter extends OutputStream {

	private final FT_Device ftDev;

	public OsAdapter(FT_Device ftDev) {
		this.ftDev = ftDev;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (ftDev.write(Arrays.copyOfRange(b, off, off + len)) < 0) {
			throw new IOException("FTDI write failed");
		}
	}
}
