/*
 * The Bluetooth link for runs under Robolectric: a shadow that routes every BluetoothSocket to the
 * stand-in terminal in range (not this product's code).
 */
package example;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.TellerTerminal;

@Implements(BluetoothSocket.class)
public class TerminalSocketShadow {

	/** The terminal that a socket reaches when it connects; null means none in range. */
	public static TellerTerminal inRange;

	private TellerTerminal terminal;

	@Implementation
	protected void connect() throws IOException {
		if (inRange == null) {
			throw new IOException("no terminal in range");
		}
		terminal = inRange;
	}

	@Implementation
	protected InputStream getInputStream() throws IOException {
		return linked().input();
	}

	@Implementation
	protected OutputStream getOutputStream() throws IOException {
		return linked().output();
	}

	@Implementation
	protected void close() {
		terminal = null;
	}

	private TellerTerminal linked() throws IOException {
		if (terminal == null) {
			throw new IOException("socket not connected");
		}
		return terminal;
	}
}
