/*
 * Drives FigDriverV22 against a shadowed USB reader, where placeFinger queues the template the
 * next read returns, and checks WeiErFinger's compare over the terminal link. Results are String
 * arrays: the first element is "0" on success and the second is the template in hex. A read uses
 * up the placed finger, so each call that should succeed follows its own placeFinger. The verify
 * test needs a registered template and then a collected one, in that order.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.mibelor.service.WeiErFinger;
import com.mibelor.util.CHexConver;
import com.zenvozo.finger.FigDriverV22;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import example.FingerReaderShadow;

/** The USB fingerprint reader through FigDriverV22, and WeiErFinger's match on its matcher. */
@Config(instrumentedPackages = "com.zenvozo.finger", shadows = FingerReaderShadow.class)
public class FingerReaderTest extends TerminalRun {

	private static final byte[] FINGER = CHexConver.hexStringToBytes("4D0102030405060708090A0B0C0D0E0F");
	private static final byte[] OTHER = CHexConver.hexStringToBytes("4D0F0E0D0C0B0A090807060504030201");

	private final FigDriverV22 reader = new FigDriverV22();

	@Test
	public void readerVersion() {
		assertEquals("0", reader.getFpVersion()[0]);
	}

	@Test
	public void grantedUsbPermissionOpensTheReader() {
		// Fires the driver's private permission receiver with a granted-permission intent, as the
		// system would once USB access is allowed; the reader must still answer afterwards.
		BroadcastReceiver receiver = ReflectionHelpers.getField(reader, "mUsbReceiver");
		receiver.onReceive(RuntimeEnvironment.getApplication(),
				new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		assertEquals("0", reader.getFpVersion()[0]);
	}

	@Test
	public void registerAndReadAPlacedFinger() {
		String[] placed = { "0", CHexConver.byte2HexStr(FINGER) };
		FingerReaderShadow.placeFinger(FINGER);
		assertArrayEquals(placed, reader.registerFinger("500"));
		FingerReaderShadow.placeFinger(FINGER);
		assertArrayEquals(placed, reader.readFinger("500"));
		// No finger is placed this time, so the read with 300 returns a non-zero code.
		assertNotEquals("0", reader.readFinger("300")[0]);
	}

	@Test
	public void enrolmentGathersMakeTheTemplate() {
		// Gathers 1 to 3 must each succeed before synEnrollFinger(3) turns them into the template.
		for (int i = 1; i <= 3; i++) {
			FingerReaderShadow.placeFinger(FINGER);
			assertEquals("0", reader.synReadFinger(i, "500")[0]);
		}
		assertArrayEquals(new String[] { "0", CHexConver.byte2HexStr(FINGER) }, reader.synEnrollFinger(3));
	}

	@Test
	public void verifyComparesTheRegisteredAndTheCollectedFinger() throws Exception {
		connect();
		WeiErFinger weiEr = new WeiErFinger(manager.mChatService);
		// Before any registration, the compare answers with a prompt to enrol first.
		assertEquals("请先录入指纹", weiEr.verifyFinger());
		terminal.placeFinger(FINGER);
		weiEr.registFinger();
		terminal.placeFinger(FINGER);
		weiEr.collectFinger();
		assertEquals("指纹比对  = 比对成功", weiEr.verifyFinger());
		// A different template against the same registration must report a mismatch.
		terminal.placeFinger(OTHER);
		weiEr.collectFinger();
		assertEquals("指纹比对  = 比对失败!!!", weiEr.verifyFinger());
	}
}
