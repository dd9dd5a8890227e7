/*
 * Calls BluedeviceManager directly to rename the terminal, query its two external ports and
 * version text, and ping, and loads a firmware file with DrvUpdate. Each terminal call fails with
 * a fixed message before connect and answers after it. The manager is a singleton shared by every
 * test, so a field changed here is put back in finally.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.service.DrvUpdate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BluedeviceManager's calls that no facade reaches: name, external ports, version, ping; a firmware file. */
public class TerminalCallsTest extends TerminalRun {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void renameTheTerminal() {
		// Not connected yet, so the rename fails.
		assertEquals("操作失败", manager.updateBtName("GEIT-COUNTER-2"));
		connect();
		assertEquals("OK", manager.updateBtName("GEIT-COUNTER-2"));
		assertEquals("GEIT-COUNTER-2", terminal.btName());
	}

	@Test
	public void externalPortsAnswerOrFail() {
		connect();
		assertEquals("success:1234ASDF", manager.externalDev(1));
		assertEquals("success:1234ASDF", manager.externalDev(2));
		// failPort makes the terminal report each port as unreachable.
		terminal.failPort(1);
		terminal.failPort(2);
		assertEquals("串口1连接失败", manager.externalDev(1));
		assertEquals("串口2连接失败", manager.externalDev(2));
	}

	@Test
	public void versionText() {
		assertEquals("查询失败", manager.readVersionNum());
		connect();
		assertEquals("success;TELLER TERM 2.3 20261216", manager.readVersionNum());
	}

	@Test
	public void pingJoinsItsLinesOrReportsFailure() {
		String address = manager.pingAddress;
		try {
			manager.pingAddress = "127.0.0.1";
			String reply = manager.pingTest();
			// Runs a real ping to the loopback address and joins its output lines, each ending in
			// \r\n.
			assertTrue(reply, reply.startsWith("PING 127.0.0.1") && reply.endsWith("\r\n"));
			assertTrue(reply, reply.contains("4 packets transmitted"));
			// An empty address makes the ping fail, and the manager reports the network error.
			manager.pingAddress = "";
			assertEquals("网络连接失败！", manager.pingTest());
		} finally {
			manager.pingAddress = address;
		}
	}

	@Test
	public void firmwareFileLoadsOrGivesNull() throws Exception {
		File dir = folder.getRoot();
		Files.write(new File(dir, "fw.bin").toPath(), new byte[] { 1, 2, 3, 4 });
		// Reading a file needs no device, so a null FT_Device is enough.
		DrvUpdate update = new DrvUpdate((FT_Device) null);
		// From file bytes 1 2 3 4, the two bytes at offset 2 land at index 1 of the 3-byte buffer,
		// leaving index 0 at zero.
		assertArrayEquals(new byte[] { 0, 3, 4 }, update.LoadFileData(dir.getPath(), "fw.bin", new byte[3], 2, 2, 1));
		assertNull(update.LoadFileData(dir.getPath(), "missing.bin", new byte[3], 0, 2, 0));
	}
}
