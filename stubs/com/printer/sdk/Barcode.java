/*
 * Stand-in for the Bluetooth receipt printer's SDK (not this product's code): a barcode to print,
 * by symbology (73 CODE128, 102 QR code), three size parameters and its content.
 */
package com.printer.sdk;

public class Barcode {

	final byte type;
	final int param1;
	final int param2;
	final int param3;
	final String content;

	public Barcode(byte type, int param1, int param2, int param3, String content) {
		this.type = type;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.content = content;
	}

	@Override
	public String toString() {
		String name = type == 73 ? "CODE128" : type == 102 ? "QR" : "type " + type;
		return name + " " + param1 + "/" + param2 + "/" + param3 + " \"" + content + "\"";
	}
}
