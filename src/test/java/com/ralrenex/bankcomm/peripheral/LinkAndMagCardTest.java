/*
 * Covers connecting to the terminal, the link status, names and the magnetic stripe, all through
 * GeitPeripheral. connectDevice returns 0 when Bluetooth is on and the bonded device is
 * BOLUTEK-TELLER, 2 when Bluetooth is off, and 4 when the bonded device has another name. Reads
 * after a connect use the terminal's queued swipe. With no swipe they wait out the timeout;
 * cancelOperation or a disconnect ends them with their own codes.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bankcomm.peripheral.BankCardInfoBean;
import com.mibelor.service.BluedeviceManager;

import org.junit.Test;

/** Connecting, the link's status and the magnetic stripe, through GeitPeripheral. */
public class LinkAndMagCardTest extends TerminalRun {

	@Test
	public void connectDeviceNeedsBluetoothAndABondedTerminal() {
		bond("OTHER-DEVICE", true);
		assertEquals(4, peripheral.connectDevice(2));
		bond("BOLUTEK-TELLER", false);
		assertEquals(2, peripheral.connectDevice(2));
		bond("BOLUTEK-TELLER", true);
		assertEquals(0, peripheral.connectDevice(2));
		assertTrue(BluedeviceManager.isConnDevice);
	}

	@Test
	public void firmwareVersionSetsTimeoutAndPinLengthSupport() {
		// Each case is the version text, the expected isSetTimeOut and the expected isSetInputPwd.
		// 2.3 turns both on, 2.1 only the timeout, and 1.9 or a text without the TELLER TERM
		// prefix neither. Each case disconnects so the next connect reads the version again.
		String[][] cases = { { "TELLER TERM 2.3", "true", "true" }, { "TELLER TERM 2.1", "true", "false" },
				{ "TELLER TERM 1.9", "false", "false" }, { "V2", "false", "false" } };
		for (String[] c : cases) {
			terminal.setVersionText(c[0]);
			connect();
			assertEquals(c[0], Boolean.parseBoolean(c[1]), manager.isSetTimeOut);
			assertEquals(c[0], Boolean.parseBoolean(c[2]), BluedeviceManager.isSetInputPwd);
			peripheral.disConnectDevice();
		}
	}

	@Test
	public void statusAndNamesFollowTheLink() throws Exception {
		// Before any connect, the status listener reports the link down.
		Answers down = new Answers();
		peripheral.listenDeviceStatus(down);
		assertEquals("-0000 设备连接断开", down.failure());

		connect();
		Answers status = new Answers();
		Answers name = new Answers();
		Answers mac = new Answers();
		peripheral.listenDeviceStatus(status);
		peripheral.getCodeName(name);
		// The name argument is not applied; the answer is the bonded device's MAC.
		peripheral.setCodeName("ignored", mac, 1000);
		assertEquals("设备正常", status.last().getString("data"));
		assertEquals("BOLUTEK-TELLER", name.last().getString("data"));
		assertEquals("00:11:22:33:44:55", mac.last().getString("data"));

		// Rebonding under another name makes connectDevice fail, after which the name query has no
		// device to name.
		bond("OTHER-DEVICE", true);
		peripheral.connectDevice(2);
		Answers noName = new Answers();
		peripheral.getCodeName(noName);
		assertEquals("-0901 获取蓝牙名称失败", noName.failure());
	}

	@Test
	public void swipedCardGivesNumberAndTracks() {
		connect();
		swipe();
		Answers answers = new Answers();
		peripheral.ReadBankCardInfo(1, answers, 5000);
		BankCardInfoBean card = answers.last().getParcelable("data");
		assertEquals("6222021234567890123", card.cardNo);
		// Track 1 passes unchanged, while the = separators in tracks 2 and 3 come back as D.
		assertEquals("B6222021234567890123^ZHANG/SAN^4912101", card.track1Data);
		assertEquals("6222021234567890123D49121010000000000", card.track2Data);
		assertEquals("996222021234567890123D15615600000000", card.track3Data);
		assertEquals(1, card.readMode);
	}

	@Test
	public void noSwipeWithinTheTimeoutGivesMinus1005() {
		connect();
		Answers answers = new Answers();
		peripheral.ReadBankCardInfo(1, answers, 1000);
		assertEquals("-1005 读取超时", answers.failure());
	}

	@Test
	public void cancelOperationEndsAWaitingRead() {
		connect();
		// A cancel 1.5 s into a 10 s wait ends the read with -9999 rather than a timeout.
		later(1500, new Runnable() {
			public void run() {
				peripheral.cancelOperation();
			}
		});
		Answers answers = new Answers();
		peripheral.ReadBankCardInfo(1, answers, 10000);
		assertEquals("-9999 取消读卡", answers.failure());
	}

	@Test
	public void afterDisconnectAReadReportsTheLinkDown() {
		connect();
		peripheral.disConnectDevice();
		assertFalse(BluedeviceManager.isConnDevice);
		swipe();
		Answers answers = new Answers();
		peripheral.ReadBankCardInfo(1, answers, 1000);
		assertEquals("-0000 设备连接断开", answers.failure());
	}
}
