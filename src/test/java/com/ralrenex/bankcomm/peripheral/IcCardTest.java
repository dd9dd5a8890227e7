/*
 * Reads IC cards through GeitPeripheral with a card inserted on the terminal, then checks field
 * 55, issuer script handling and PSAM power-up. The returned readMode values show the mode
 * argument: 1 stripe, 2 contact, 3 contactless, 4 automatic. Every test connects first. insert
 * loads the card data the terminal returns, and failNextIc makes the terminal answer the next IC
 * request with the given byte.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bankcomm.peripheral.BankCardInfoBean;
import com.bankcomm.peripheral.EmvOptions;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** IC card reads, the 55 field, issuer scripts and the PSAM card. */
public class IcCardTest extends TerminalRun {

	private void insert(boolean contactless) {
		terminal.insertIcCard(contactless, "6217001234567890", "张三", "01", "110101199001011234",
				"6217001234567890D49121010000000000", "B6217001234567890^ZHANG/SAN^4912", "000000010000", "000000100000",
				"491231", "001");
	}

	/**
	 * Returns the last success's card bean, or null when the read only failed. Callers that expect
	 * success use it directly.
	 */
	private BankCardInfoBean read(int mode, Answers answers) {
		peripheral.ReadBankCardInfo(mode, answers, 2000);
		return answers.ok.isEmpty() ? null : (BankCardInfoBean) answers.last().getParcelable("data");
	}

	@Test
	public void contactAndContactlessReadsGiveTheCardsFields() {
		connect();
		insert(false);
		BankCardInfoBean card = read(2, new Answers());
		assertEquals("6217001234567890", card.cardNo);
		assertEquals("张三", card.userName);
		assertEquals("01", card.credentialType);
		assertEquals("110101199001011234", card.documentNumber);
		assertEquals("6217001234567890D49121010000000000", card.track2Data);
		assertEquals("B6217001234567890^ZHANG/SAN^4912", card.track1Data);
		assertEquals("000000010000", card.accountBalance);
		assertEquals("000000100000", card.balanceCap);
		assertEquals("491231", card.expDate);
		assertEquals("001", card.serialNumber);
		assertEquals(2, card.readMode);
		// The same inserted card read in mode 3 reports readMode 3.
		assertEquals(3, read(3, new Answers()).readMode);
	}

	@Test
	public void automaticReadTakesTheModeFromTheAckOrFallsBackToTheStripe() {
		connect();
		insert(true);
		// In mode 4 the mode comes from the terminal's answer: a contactless insert gives 3 and a
		// contact insert gives 2. With no IC card, a swiped stripe gives 1.
		assertEquals(3, read(4, new Answers()).readMode);
		insert(false);
		assertEquals(2, read(4, new Answers()).readMode);

		terminal.removeIcCard();
		swipe();
		BankCardInfoBean card = read(4, new Answers());
		assertEquals("6222021234567890123", card.cardNo);
		assertEquals(1, card.readMode);
	}

	@Test
	public void icAcksMapToTheirCodes() {
		connect();
		Answers noCard = new Answers();
		read(2, noCard);
		assertEquals("-1004 未放置银行卡", noCard.failure());
		// Each pair is a failing byte and a read mode. The same 0x45 gives a contact or a
		// contactless message depending on the mode asked for. A swipe is queued before each case,
		// yet the IC answer still decides the outcome and no success is recorded.
		int[][] cases = { { 0x1B, 2 }, { 0x45, 2 }, { 0x45, 3 }, { 0x1C, 4 } };
		String[] expected = { "-1005 读取超时", "-1002 IC接触读取失败", "-1003 IC非接读取失败", "-9999 取消读卡" };
		for (int i = 0; i < cases.length; i++) {
			swipe();
			terminal.failNextIc(cases[i][0]);
			Answers answers = new Answers();
			read(cases[i][1], answers);
			assertEquals(expected[i], answers.failure());
			assertTrue(answers.ok.isEmpty());
		}
	}

	@Test
	public void field55CarriesTheTransactionAndTheMendedCvmLength() {
		connect();
		insert(false);
		Answers answers = new Answers();
		TimeZone zone = TimeZone.getDefault();
		// In a zone where it is 2 p.m. now, the transaction time goes out on the 24-hour clock.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset puts local time at 14 o'clock: at 03 UTC the zone is GMT+11, and across the
		// day offsets run from GMT-9 to GMT+14. The default zone is restored in finally so later
		// tests keep the real one.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utcHour)));
		try {
			peripheral.ReadIcCardTags(2, new EmvOptions(100, 50), answers, 2000);
		} finally {
			TimeZone.setDefault(zone);
		}
		// The hour in the sent request must be 14, or 15 if the call crosses the hour.
		assertTrue(peripheral.txDataval, peripheral.txDataval.matches(".*U0061[45]\\d{4}W.*"));
		String field55 = answers.last().getString("data");
		// Expected EMV tags: 9F26 comes first with an 8-byte cryptogram, and 9F02 and 9F03 carry
		// the amounts 100 and 50 as 6-byte BCD. 9C carries 99, and 9F34 comes last with length 03,
		// never length 01.
		assertTrue(field55, field55.startsWith("9F2608"));
		assertTrue(field55, field55.contains("9F0206000000000100"));
		assertTrue(field55, field55.contains("9F0306000000000050"));
		assertTrue(field55, field55.contains("9C0199"));
		assertTrue(field55, field55.endsWith("9F34031F0302"));
		assertFalse(field55.contains("9F3401"));

		// A 1B answer while reading tags becomes the field-55 timeout code.
		terminal.failNextIc(0x1B);
		Answers timeout = new Answers();
		peripheral.ReadIcCardTags(2, new EmvOptions(100, 0), timeout, 2000);
		assertEquals("-1708 获取55域数据超时", timeout.failure());
	}

	@Test
	public void issuerScriptGivesTcAndScriptResult() {
		connect();
		insert(false);
		Answers answers = new Answers();
		// validateARPC returns 1 on success. TC is 8 bytes in hex, and ScriptResult is 20 followed
		// by 4 bytes.
		assertEquals(1, peripheral.validateARPC(2, "910A1234567890ABCDEF3030", "72128610", 0, answers, 2000));
		assertTrue(answers.last().getString("TC").matches("[0-9A-F]{16}"));
		assertTrue(answers.last().getString("ScriptResult").matches("20[0-9A-F]{8}"));

		Answers auto = new Answers();
		peripheral.validateARPC(4, "910A1234567890ABCDEF3030", "72128610", 0, auto, 2000);
		assertEquals("-9999 写卡不支持自动读卡方式", auto.failure());
		// Automatic mode is refused with exactly one answer in total.
		assertEquals(1, auto.failed.size() + auto.ok.size());
	}

	@Test
	public void psamCardPowersUp() {
		connect();
		// Power-up succeeds with the default PSAM and again after a card with its own
		// answer-to-reset is inserted.
		assertEquals("上电成功！", manager.readPSAMCard());
		terminal.insertPsam("3B690000863C0A0102");
		assertEquals("上电成功！", manager.readPSAMCard());
	}
}
