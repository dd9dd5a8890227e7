/*
 * Stand-in for the Bluetooth receipt printer's SDK (not this product's code): its constants.
 */
package com.printer.sdk;

public class PrinterConstants {

	/** Paper width in dots. */
	public static int paperWidth = 384;

	public enum PAlign {
		START, CENTER, END
	}
}
