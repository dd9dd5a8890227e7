package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BluedeviceManager's calls that no facade reaches: name, external ports, version, ping. */
public class TerminalCallsTest extends TerminalRun {

	@Test
	public void renameTheTerminal() {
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
			assertTrue(reply, reply.startsWith("PING 127.0.0.1") && reply.endsWith("\r\n"));
			assertTrue(reply, reply.contains("4 packets transmitted"));
			manager.pingAddress = "";
			assertEquals("网络连接失败！", manager.pingTest());
		} finally {
			manager.pingAddress = address;
		}
	}
}
