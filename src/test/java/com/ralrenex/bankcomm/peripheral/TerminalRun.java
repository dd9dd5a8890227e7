/*
 * Sets up each test with a new teller terminal reachable through the shadowed Bluetooth socket, a
 * bonded device named BOLUTEK-TELLER, and a new GeitPeripheral holding the application context.
 * BluedeviceManager is a singleton, so its connection and adapter outlive a test; takeTerminalAway
 * disconnects it and closes the terminal. Answers collects the SDK's callbacks from whatever
 * thread makes them. await lets a test block until enough callbacks have arrived.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.bankcomm.peripheral.PeripheralCallback;
import com.mibelor.service.BluedeviceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import example.TerminalSocketShadow;
import standin.TellerTerminal;

/** A stand-in terminal in Bluetooth range, bonded as a device named with the given word. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TerminalSocketShadow.class)
public abstract class TerminalRun {

	/**
	 * Tests queue swipes, cards, fingers and PINs on this terminal before the matching read.
	 */
	protected TellerTerminal terminal;
	protected GeitPeripheral peripheral;
	/**
	 * Shared singleton whose state carries from one test into the next unless reset.
	 */
	protected BluedeviceManager manager = BluedeviceManager.getInstance();

	@Before
	public void bringTerminal() {
		terminal = new TellerTerminal();
		// The socket shadow connects to whatever terminal is in range, so this must be set before
		// any connect.
		TerminalSocketShadow.inRange = terminal;
		bond("BOLUTEK-TELLER", true);
		peripheral = new GeitPeripheral();
		peripheral.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void takeTerminalAway() {
		manager.disConnect();
		terminal.close();
	}

	/** Bluetooth on or off, with one bonded device of this name, on the adapter of this test and the manager's. */
	protected void bond(String name, boolean enabled) {
		// Both adapters get the same device because the manager may hold its own adapter object.
		// This MAC is the one setCodeName answers with.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		for (BluetoothAdapter adapter : new BluetoothAdapter[] { BluetoothAdapter.getDefaultAdapter(), manager.mBluetoothAdapter }) {
			shadowOf(adapter).setEnabled(enabled);
			shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		}
	}

	protected void connect() {
		// Fails the test unless the connection returns 0.
		assertTrue(peripheral.connectDevice(2) == 0);
	}

	protected void swipe() {
		// Track data with = separators, which the readers report with D.
		terminal.swipe("6222021234567890123=49121010000000000", "996222021234567890123=15615600000000", "B6222021234567890123^ZHANG/SAN^4912101");
	}

	/** A 102 x 126 PNG, the size of an ID card's photo. */
	public static byte[] photo() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(102, 126, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	protected static void later(final long ms, final Runnable action) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					return;
				}
				action.run();
			}
		}).start();
	}

	/** Records what the SDK answers, in order. */
	public static class Answers implements PeripheralCallback {
		public final List<Bundle> ok = new ArrayList<Bundle>();
		public final List<Bundle> failed = new ArrayList<Bundle>();

		public synchronized void onSuccess(Bundle result) {
			// Copies each bundle so later changes by the caller do not alter the record; notifyAll
			// wakes await.
			ok.add(new Bundle(result));
			notifyAll();
		}

		public synchronized void onFail(Bundle result) {
			failed.add(new Bundle(result));
			notifyAll();
		}

		/** Waits until this many answers came, at most 15 s. */
		public synchronized Answers await(int count) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			// Polls every 100 ms and returns after 15 s even if short, so callers then fail on the
			// missing answer.
			while (ok.size() + failed.size() < count && System.currentTimeMillis() < end) {
				wait(100);
			}
			return this;
		}

		public Bundle last() {
			// Returns null when there was no success, so a test that expected one fails with a
			// NullPointerException.
			return ok.isEmpty() ? null : ok.get(ok.size() - 1);
		}

		/** Each success as option:data, in order. */
		public String steps() {
			List<String> steps = new ArrayList<String>();
			for (Bundle b : ok) {
				steps.add(b.getInt("option") + ":" + b.getString("data"));
			}
			return steps.toString();
		}

		public String failure() {
			// Only the first failure counts, as "code message". Otherwise it returns "no failure",
			// which matches no expected string.
			return failed.isEmpty() ? "no failure" : failed.get(0).getString("code") + " " + failed.get(0).getString("message");
		}
	}
}
