/*
 * Reads an ID card through GeitPeripheral, where the terminal answers with the presented fields
 * and photo, and reads fingerprints through both modules. Codes such as gender "1" and nation "01"
 * come back as text, so the tests pin the mapping with pairs. Finger reads answer on another
 * thread, so those tests wait with await(1) before looking at the result. The ID card and capture
 * reads are checked as soon as the call returns.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.bankcomm.peripheral.IdentityInfoBean;
import com.mibelor.util.CHexConver;

import org.junit.Test;

/** ID card and both fingerprint modules. */
public class IdCardAndFingerTest extends TerminalRun {

	private static final byte[] FINGER = CHexConver.hexStringToBytes("4D0102030405060708090A0B0C0D0E0F");

	@Test
	public void idCardFieldsAndPhoto() throws Exception {
		connect();
		terminal.presentIdCard("张三", "1", "01", "19900101", "北京市东城区某街1号", "110101199001011234", "北京市公安局东城分局",
				"20200101", "20400101", photo());
		Answers answers = new Answers();
		peripheral.ReadIDCardInfo(answers, 2000);
		IdentityInfoBean id = answers.last().getParcelable("data");
		assertEquals("张三", id.fullName);
		// Gender 1 maps to 男 and nation 01 to 汉.
		assertEquals("男", id.gender);
		assertEquals("汉", id.nation);
		assertEquals("19900101", id.birthday);
		assertEquals("北京市东城区某街1号", id.address);
		assertEquals("110101199001011234", id.identityCardNumber);
		assertEquals("北京市公安局东城分局", id.organization);
		assertEquals("20200101", id.effectiveDate);
		assertEquals("20400101", id.expDate);
		assertNotNull(id.photo);

		terminal.presentIdCard("李四", "2", "56", "19900101", "", "", "", "", "", photo());
		Answers second = new Answers();
		peripheral.ReadIDCardInfo(second, 2000);
		IdentityInfoBean other = second.last().getParcelable("data");
		// Gender 2 and nation 56 map to 女 and 基诺; an empty address and empty dates do not stop the
		// read.
		assertEquals("女 基诺", other.gender + " " + other.nation);
	}

	@Test
	public void idCardTimeoutAndCancel() throws Exception {
		connect();
		Answers none = new Answers();
		// Nothing is presented, so the 1000 ms wait runs out with -1104.
		peripheral.ReadIDCardInfo(none, 1000);
		assertEquals("-1104 身份证读取超时", none.failure());
		// The cancel arrives from another thread 1.5 s into a 10 s read, so the read ends early
		// with -9999.
		later(1500, new Runnable() {
			public void run() {
				peripheral.cancelOperation();
			}
		});
		Answers cancelled = new Answers();
		peripheral.ReadIDCardInfo(cancelled, 10000);
		assertEquals("-9999 取消读取身份证", cancelled.failure());
	}

	@Test
	public void fingerFeatureGoesThroughTheConverter() throws Exception {
		connect();
		terminal.placeFinger(FINGER);
		Answers answers = new Answers();
		peripheral.getFingerCode(answers, 2000);
		// The template comes back Base64-encoded without line breaks.
		assertEquals(Base64.encodeToString(FINGER, Base64.NO_WRAP), answers.await(1).last().getString("data"));

		terminal.failNextFinger(0x01);
		Answers failed = new Answers();
		peripheral.getFingerCode(failed, 2000);
		assertEquals("-1302 指纹读取失败", failed.await(1).failure());
	}

	@Test
	public void cancelledFingerReadGivesNoCallback() throws Exception {
		connect();
		Answers answers = new Answers();
		// The read is cancelled 1.5 s in, and no callback may follow within another 1.5 s. The
		// link must then still serve a registration.
		peripheral.getFingerCode(answers, 10000);
		Thread.sleep(1500);
		peripheral.cancelOperation();
		Thread.sleep(1500);
		assertTrue(answers.ok.isEmpty() && answers.failed.isEmpty());
		terminal.placeFinger(FINGER);
		assertEquals("success;" + CHexConver.byte2HexStr(FINGER), manager.registFinger());
	}

	@Test
	public void captureGivesTheTemplateOrTheReply() throws Exception {
		connect();
		// With no finger placed, the module answers success with the text NULL.
		assertEquals("success;NULL", manager.getFingerInfo());
		terminal.placeFinger(FINGER);
		Answers answers = new Answers();
		peripheral.captureFingerCode(answers, 2000);
		assertEquals(CHexConver.byte2HexStr(FINGER), answers.last().getString("data"));

		terminal.failNextFinger(0x0D);
		Answers failed = new Answers();
		peripheral.captureFingerCode(failed, 2000);
		// The 0x0D failure arrives with code "0" and the message "-1301;放置时间过短", which failure()
		// joins with a space.
		assertEquals("0 -1301;放置时间过短", failed.failure());
	}

	@Test
	public void secondModuleCollectsAndChecksTheLrc() {
		connect();
		terminal.placeFinger(FINGER);
		assertEquals("success;" + CHexConver.byte2HexStr(FINGER), manager.readWeiErFinger(2000));
		terminal.placeFinger(FINGER);
		// The next reply carries a wrong LRC byte, so the second module rejects the frame.
		terminal.corruptNextWeiErLrc();
		assertEquals("lrc校验失败！", manager.readWeiErFinger(2000));
	}
}
