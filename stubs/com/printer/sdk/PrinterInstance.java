/*
 * Stand-in for the Bluetooth receipt printer's SDK (not this product's code). The printer is a
 * device that is not here: this stand-in opens no connection and prints each text, barcode and
 * image that it is sent as a readable line on standard output.
 */
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;

public class PrinterInstance {

	private final String address;
	private boolean open;

	private PrinterInstance(String address) {
		this.address = address;
	}

	public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
		return new PrinterInstance(device.getAddress());
	}

	public boolean openConnection() {
		open = true;
		System.out.println("[printer " + address + "] connected");
		return true;
	}

	public void closeConnection() {
		open = false;
		System.out.println("[printer " + address + "] disconnected");
	}

	/** 0 ready; -1 error, -2 no paper, -3 paper low, -4 cover open. */
	public int getCurrentStatus() {
		return open ? 0 : -1;
	}

	public void initPrinter() {
	}

	public void sendBytesData(byte[] data) {
	}

	public void printText(String text) {
		System.out.println("[printer] text: " + text.trim());
	}

	public void printBarCode(Barcode barcode) {
		System.out.println("[printer] barcode: " + barcode);
	}

	public void printImage(Bitmap bitmap, PrinterConstants.PAlign align, int left, boolean large) {
		System.out.println("[printer] image: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + align
				+ " (paper " + PrinterConstants.paperWidth + " dots)");
	}
}
