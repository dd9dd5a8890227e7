package com.mibelor.hbnx.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.mibelor.hbnx.bean.BankCardInfoBean;
import com.mibelor.hbnx.bean.IdentityInfoBean;
import com.mibelor.hbnx.impl.iMateInfo.Operate;
import com.mibelor.service.BluetoothChatService;
import com.ralrenex.bankcomm.peripheral.TerminalRun;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** iMateInfo's operations against the stand-in terminal, on the shared BluedeviceManager. */
public class IMateInfoTest extends TerminalRun {

	@Before
	public void bondGeit() {
		// Runs before each test; tests that call bond again change the bonded device for their
		// later steps.
		bond("GEIT-TELLER", true);
	}

	/** Runs one operation; the answer's STATUS is prefixed with "ok " or "error ". */
	private Bundle run(Operate operate, int timeOut) throws InterruptedException {
		// Room for two answers, though only the first is taken; a third add would throw
		// IllegalStateException inside the callback.
		final BlockingQueue<Bundle> answers = new ArrayBlockingQueue<Bundle>(2);
		iMateInfo imate = new iMateInfo(RuntimeEnvironment.getApplication(), operate, new iMateInfo.iMateCallback() {
			public void onSucceed(Bundle bundle) {
				bundle.putString("outcome", "ok " + bundle.getString(iMateInfo.STATUS));
				answers.add(bundle);
			}

			public void onError(Bundle bundle) {
				bundle.putString("outcome", "error " + bundle.getString(iMateInfo.STATUS));
				answers.add(bundle);
			}
		});
		// A timeOut of 0 leaves iMateInfo's own timeout as it is.
		if (timeOut > 0) {
			imate.settimeOut(timeOut);
		}
		imate.startImate();
		Bundle answer = answers.poll(20, TimeUnit.SECONDS);
		// A missing answer fails with the operation's name rather than a later
		// NullPointerException.
		assertNotNull(operate + " gave no answer", answer);
		return answer;
	}

	private Bundle run(Operate operate) throws InterruptedException {
		return run(operate, 0);
	}

	@Test
	public void linkStatusConnectsOnceAndDisconnectEndsIt() throws Exception {
		// With only a device of another name bonded, link status finds no peripheral and answers
		// JNNS0000003.
		bond("OTHER", true);
		Bundle none = run(Operate.BLUETOOTH_LINK_STATUS);
		assertEquals("error JNNS0000003 未找到外设", none.getString("outcome") + " " + none.getString(iMateInfo.MESSAGE));

		bond("GEIT-TELLER", true);
		Bundle first = run(Operate.BLUETOOTH_LINK_STATUS);
		assertEquals("ok JNNS0000000 0", first.getString("outcome") + " " + first.getInt(iMateInfo.TYPE));
		// The chat service is kept so the second link status can be shown to reuse the same object
		// instead of connecting again.
		BluetoothChatService link = manager.mChatService;
		Bundle second = run(Operate.BLUETOOTH_LINK_STATUS);
		assertEquals("ok JNNS0000000 0", second.getString("outcome") + " " + second.getInt(iMateInfo.TYPE));
		assertSame(link, manager.mChatService);

		assertEquals("连接已断开", run(Operate.DISCON_BLUETOOTH).getString(iMateInfo.MESSAGE));
		// After disconnect, a read reports JNNS0000003 as not connected.
		assertEquals("error JNNS0000003", run(Operate.READ_MAGNETISM).getString("outcome"));
	}

	@Test
	public void readsAnswerWithTheirData() throws Exception {
		run(Operate.BLUETOOTH_LINK_STATUS);
		swipe();
		// The expected values show "=" coming back as "D" in tracks two and three, and the card
		// number as track two's part before that separator.
		BankCardInfoBean card = run(Operate.READ_MAGNETISM).getParcelable(iMateInfo.DATA);
		assertEquals("6222021234567890123", card.cardNo);
		assertEquals("B6222021234567890123^ZHANG/SAN^4912101", card.oneMagneticTrack);
		assertEquals("6222021234567890123D49121010000000000", card.twoMagneticTrack);
		assertEquals("996222021234567890123D15615600000000", card.threeMagneticTrack);

		terminal.insertIcCard(false, "6217001234567890", "张三");
		assertEquals("6217001234567890", run(Operate.READ_IC_CARD).getString(iMateInfo.CARDNUM));

		// Sex "1" and nation "01" are expected back as 男 and 汉, the same mappings ParseSFZ's sex
		// and nation methods make.
		terminal.presentIdCard("张三", "1", "01", "19900101", "北京", "110101199001011234", "公安局", "20200101", "20400101",
				photo());
		IdentityInfoBean person = run(Operate.READ_IDENTITY).getParcelable(iMateInfo.DATA);
		assertEquals("张三 男 汉 110101199001011234", person.fullName + " " + person.sex + " " + person.nation + " " + person.idNo);

		terminal.typePin("123456");
		assertEquals("123456", run(Operate.READ_PASSWORD).getString("password"));

		// The enrolled key is the upper-case hex of the minutiae: 0x4D, 0x01 gives "4D01".
		terminal.placeFinger(new byte[] { 0x4D, 0x01 });
		assertEquals("4D01", run(Operate.FINGERPRINTEROLL).getString("key"));

		Bundle name = run(Operate.GET_SERVICE_NAME);
		assertEquals("ok JNNS0000000 示例--(EX)", name.getString("outcome") + " " + name.getString(iMateInfo.NAME));
	}

	@Test
	public void notConnectedEachReadSaysSo() throws Exception {
		// No link-status call here, so each operation, GET_SERVICE_NAME included, must answer TYPE
		// 3 with the not-connected message.
		for (Operate operate : new Operate[] { Operate.READ_IDENTITY, Operate.READ_IC_CARD, Operate.READ_MAGNETISM,
				Operate.READ_PASSWORD, Operate.FINGERPRINTEROLL, Operate.GET_SERVICE_NAME }) {
			Bundle b = run(operate);
			assertEquals(operate.toString(), "error JNNS0000003 3 蓝牙未连接，请先连接设备!",
					b.getString("outcome") + " " + b.getInt(iMateInfo.TYPE) + " " + b.getString(iMateInfo.MESSAGE));
		}
	}

	@Test
	public void failedReadsMapTheirCodesWithinTheTimeoutSet() throws Exception {
		run(Operate.BLUETOOTH_LINK_STATUS);
		long start = System.currentTimeMillis();
		// Nothing is swiped and the timeout is 1000, so the read must fail with JNNS0000002; the
		// 2500 ms bound checks that the timeout set here was used.
		assertEquals("error JNNS0000002", run(Operate.READ_MAGNETISM, 1000).getString("outcome"));
		assertTrue(System.currentTimeMillis() - start < 2500);
		// No card is inserted, and under the default timeout this gives JNNS0000001.
		assertEquals("error JNNS0000001", run(Operate.READ_IC_CARD).getString("outcome"));
		// later schedules the terminal to close during the next read, which then reports the lost
		// link as JNNS0000003.
		later(1000, new Runnable() {
			public void run() {
				terminal.close();
			}
		});
		assertEquals("error JNNS0000003", run(Operate.READ_MAGNETISM).getString("outcome"));
	}
}
