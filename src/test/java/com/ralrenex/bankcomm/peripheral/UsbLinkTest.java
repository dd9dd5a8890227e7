package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bankcomm.peripheral.BankCardInfoBean;
import com.ftdi.j2xx.D2xxManager;
import com.mibelor.ftdi.FtdiUsbToCom;
import com.mibelor.service.BluedeviceManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The USB (OTG) link through the FTDI cable, with the stand-in terminal on the cable. */
public class UsbLinkTest extends TerminalRun {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void unplug() {
		D2xxManager.detachAll();
	}

	private void plugIn() {
		// openByIndex builds its FT_Device over this pair, so bytes the SDK writes reach the
		// terminal's parser, and the terminal's answers come back as the SDK's reads.
		D2xxManager.attach(terminal.input(), terminal.output());
	}

	@Test
	public void connectOverUsbAndReadASwipedCard() {
		plugIn();
		// Mode 1 is the USB link; 0 means connected, and 1 is the failure result seen in
		// noDeviceOrNoContextGivesOne.
		assertEquals(0, peripheral.connectDevice(1));
		assertTrue(BluedeviceManager.isConnDevice);
		assertTrue(peripheral.isUsbOn());
		assertEquals(0, peripheral.usbConnect());
		swipe();
		Answers answers = new Answers();
		peripheral.ReadBankCardInfo(1, answers, 3000);
		BankCardInfoBean card = answers.last().getParcelable("data");
		assertEquals("6222021234567890123", card.cardNo);
	}

	@Test
	public void bluetoothAskedForOnAnOpenUsbLinkKeepsIt() {
		plugIn();
		assertEquals(0, peripheral.connectDevice(1));
		// Mode 2 on an open USB link still returns 0, and the swipe below is then read through
		// manager, so the USB link stays in use.
		assertEquals(0, peripheral.connectDevice(2));
		swipe();
		assertEquals("6222021234567890123", manager.readMAGCard(3000).getId());
	}

	@Test
	public void pinOverUsbFollowsTheFirmware() {
		plugIn();
		assertEquals(0, peripheral.connectDevice(1));
		assertTrue(manager.isSetTimeOut && BluedeviceManager.isSetInputPwd);
		terminal.typePin("8642");
		Answers answers = new Answers();
		peripheral.getPinNew(4, 1, "6222021234567890", answers, 1, 1, 1, 6000);
		// The terminal's default version text gives firmware 2.3, at which each digit and Enter
		// send a key event. Here that is four 1 steps with one asterisk more each, then the 0 step
		// with the PIN.
		assertEquals("[1:*, 1:**, 1:***, 1:****, 0:8642]", answers.steps());
	}

	@Test
	public void noDeviceOrNoContextGivesOne() {
		// Nothing is attached yet, so the device list is empty.
		assertEquals(1, peripheral.connectDevice(1));
		plugIn();
		// A device is attached now, so this 1 comes from the new, unconnected GeitPeripheral
		// rather than from the device list.
		assertEquals(1, new GeitPeripheral().connectDevice(1));
	}

	@Test
	public void detachTakesTheLinkDown() {
		plugIn();
		assertEquals(0, peripheral.connectDevice(1));
		app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
		// Robolectric queues the broadcast on the main looper; idling it runs the receiver before
		// the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FtdiUsbToCom.isUsbOn);
		swipe();
		Answers answers = new Answers();
		peripheral.ReadBankCardInfo(1, answers, 1000);
		assertEquals("-0000 设备连接断开", answers.failure());
	}

	@Test
	public void destroyUnregistersAndDisconnects() throws Exception {
		plugIn();
		// Counted before the FtdiUsbToCom is built, so an equal count after destroy shows that its
		// receivers were unregistered.
		int before = shadowOf(app).getRegisteredReceivers().size();
		FtdiUsbToCom usb = new FtdiUsbToCom(app);
		usb.setDs(manager);
		assertTrue(usb.connect());
		manager.setFtdiUsbToCom(usb);
		assertTrue(BluedeviceManager.isConnDevice);
		usb.destroy();
		assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
		assertFalse(BluedeviceManager.isConnDevice);
		assertFalse(usb.getFtDev().isOpen());
	}
}
