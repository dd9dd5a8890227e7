/*
 * Prints a JSON receipt on a bonded Bluetooth printer and text on the terminal's own printer.
 * printDataString answers on another thread, so each call is followed by await(1), and the printed
 * lines are read from standard output. printJSONStr only parses the JSON and returns a string.
 * DrvPrinter talks over the terminal link, so it needs connect first.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.mibelor.service.DrvPrinter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** JSON receipts on the Bluetooth printer, and the terminal's own printer. */
public class PrinterTest extends TerminalRun {

	@Test
	public void jsonReceiptIsPrintedSectionBySection() throws Exception {
		// Bonding a device named Printer-58 replaces the terminal as the only bonded device.
		bond("Printer-58", true);
		String receipt = "{\"string\":[{\"content\":\"交通银行 回单\",\"xsize\":\"2\",\"ysize\":\"2\",\"bold\":\"true\",\"alignment\":\"middle\"}],"
				+ "\"barCode\":[{\"content\":\"1234567890\",\"height\":\"15\",\"length\":\"10\"}],"
				+ "\"twoDbarCode\":[{\"content\":\"TX20261216\",\"length\":\"20\",\"left\":\"2\"}],"
				+ "\"bitmap\":[{\"content\":\"" + Base64.encodeToString(photo(), Base64.NO_WRAP)
				+ "\",\"alignment\":\"middle\",\"percent\":\"1\"}]}";
		PrintStream stdout = System.out;
		ByteArrayOutputStream printout = new ByteArrayOutputStream();
		// Output is captured as UTF-8 so the Chinese text compares. System.out is restored in
		// finally even if printing throws.
		System.setOut(new PrintStream(printout, true, "UTF-8"));
		Answers answers = new Answers();
		try {
			peripheral.printDataString(receipt, answers);
			answers.await(1);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("打印成功", answers.last().getString("data"));
		String lines = printout.toString("UTF-8");
		assertTrue(lines, lines.contains("text: 交通银行 回单"));
		assertTrue(lines, lines.contains("barcode: CODE128 2/60/2 \"1234567890\""));
		assertTrue(lines, lines.contains("barcode: QR 0/3/6 \"TX20261216\""));
		// The bitmap is the 102 x 126 photo, and alignment middle prints as CENTER.
		assertTrue(lines, lines.contains("image: 102x126 CENTER"));

		Answers bad = new Answers();
		peripheral.printDataString("not json", bad);
		assertEquals("-1502 打印数据解析错误", bad.await(1).failure());
	}

	@Test
	public void noPrinterBonded() throws Exception {
		Answers answers = new Answers();
		// Only the terminal is bonded, so no printer MAC is found.
		peripheral.printDataString("{}", answers);
		assertEquals("-9999 获取打印机蓝牙MAC地址失败", answers.await(1).failure());
	}

	@Test
	public void printJsonStrOnlyParses() throws Exception {
		// Succeeds even though the barcode entry has no content.
		assertEquals("success;打印成功", peripheral.printJSONStr("{\"string\":[{\"content\":\"x\"}],\"barCode\":[{\"height\":\"15\"}]}"));
		assertEquals("JSON格式数据解析失败", peripheral.printJSONStr("not json"));
	}

	@Test
	public void terminalPrinterPrintsTextAndFeedsRows() throws Exception {
		connect();
		DrvPrinter printer = new DrvPrinter(manager.mChatService);
		assertTrue(printer.printData("交易成功 100.00元"));
		assertTrue(printer.printRows(3));
		// printRows(3) adds three line feeds after the text.
		assertEquals("交易成功 100.00元\n\n\n", terminal.printed());
	}
}
