/*
 * Drives the PIN pad through GeitPeripheral: serial number, RSA public key, main and work key
 * loading, and PIN entry with plain or encrypted results. The terminal answers each key load with
 * a check value and builds PIN blocks under the last loaded work key, so tests that want blocks
 * call loadKeys first. typePin queues one entry per call, so a two-entry read needs two queued
 * entries. Each key here is a 16-byte double-length 3DES key, and the test recomputes the
 * terminal's results with its own des helper.
 */
package com.ralrenex.bankcomm.peripheral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.mibelor.util.CHexConver;
import com.mibelor.util.Pin98Utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Serial number, keys, PIN entry and PIN blocks, through GeitPeripheral. */
public class PinPadTest extends TerminalRun {

	private static final byte[] MAIN_KEY = CHexConver.hexStringToBytes("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] WORK_KEY = CHexConver.hexStringToBytes("11223344556677888877665544332211");
	private static final String CARD = "6222021234567890";

	@Test
	public void serialNumberAndPublicKey() throws Exception {
		connect();
		Answers serial = new Answers();
		peripheral.getSerialNo(serial, 1000);
		assertEquals("GG20261216A7", serial.last().getString("data"));
		Answers key = new Answers();
		peripheral.getPublicKey(key, 1, 1000);
		// 256 hex characters make a 128-byte RSA modulus.
		assertEquals(256, key.last().getString("data").length());
	}

	@Test
	public void keysAnswerTheirCheckValues() throws Exception {
		connect();
		Answers main = new Answers();
		peripheral.loadMainKey(main, MAIN_KEY, 1, 1, 1000);
		// The main key's check value is the first 4 bytes of 8 zero bytes encrypted under it.
		assertEquals(hex(des(MAIN_KEY, new byte[8], Cipher.ENCRYPT_MODE)).substring(0, 8), main.last().getString("data"));
		Answers work = new Answers();
		// The work key is sent encrypted under the main key. Its answer is all 8 bytes of zeros
		// encrypted under the plain work key.
		peripheral.loadWorkKey(work, des(MAIN_KEY, WORK_KEY, Cipher.ENCRYPT_MODE), 1, 1, 1, 1000);
		assertEquals(hex(des(WORK_KEY, new byte[8], Cipher.ENCRYPT_MODE)), work.last().getString("data"));
	}

	@Test
	public void typedPinIsReportedKeyByKeyThenWhole() throws Exception {
		connect();
		terminal.typePin("123456");
		Answers answers = new Answers();
		peripheral.getPinNew(6, 1, CARD, answers, 1, 1, 1, 5000);
		// Each key press comes as option 1 with one more star. With the seventh argument 1, the
		// final answer, option 0, carries the digits as typed.
		assertEquals("[1:*, 1:**, 1:***, 1:****, 1:*****, 1:******, 0:123456]", answers.steps());
		assertEquals("6", answers.last().getString("length"));
	}

	@Test
	public void pinBlocksUseTheActiveWorkKey() throws Exception {
		connect();
		loadKeys();
		terminal.typePin("123456");
		Answers single = new Answers();
		// With the seventh argument 0, the answer is a PIN block encrypted under the work key,
		// which pinOf decrypts and unpacks.
		peripheral.getPinNew(6, 1, CARD, single, 1, 1, 0, 5000);
		assertEquals("123456", pinOf(single.last().getString("data")));

		terminal.typePin("654321");
		terminal.typePin("654321");
		Answers twice = new Answers();
		// getPin with 2 reads two matching entries and returns one block with length 6.
		peripheral.getPin(2, CARD, twice, 1, 5000);
		assertEquals("654321", pinOf(twice.last().getString("data")));
		assertEquals("6", twice.last().getString("length"));

		terminal.typePin("111111");
		Answers once = new Answers();
		peripheral.getPin(1, CARD, once, 1, 5000);
		assertEquals("111111", pinOf(once.last().getString("data")));
	}

	@Test
	public void entryFailuresHaveTheirCodes() throws Exception {
		connect();
		terminal.typePin("123456");
		terminal.typePin("123457");
		Answers differ = new Answers();
		// Two entries that differ give -1202.
		peripheral.getPinNew(6, 2, CARD, differ, 1, 1, 1, 5000);
		assertEquals("-1202 密码输入不一致", differ.failure());

		terminal.cancelPinEntry();
		Answers cancelled = new Answers();
		peripheral.getPinNew(6, 1, CARD, cancelled, 1, 1, 1, 5000);
		assertEquals("-1201 用户取消输入", cancelled.failure());

		Answers none = new Answers();
		// Nothing typed within 1000 ms gives -1206.
		peripheral.getPinNew(6, 1, CARD, none, 1, 1, 1, 1000);
		assertEquals("-1206 密码输入超时", none.failure());

		terminal.typePin("123456");
		Answers noWorkKey = new Answers();
		// A block is asked for before any work key is loaded, so the entry fails with -1205.
		peripheral.getPinNew(6, 1, CARD, noWorkKey, 1, 1, 0, 5000);
		assertEquals("-1205 获取按键输入错误", noWorkKey.failure());
	}

	@Test
	public void clearAndRsaDecrypt() throws Exception {
		connect();
		assertTrue(manager.clearPinpad());
		Answers key = new Answers();
		peripheral.getPublicKey(key, 1, 1000);
		// Assumes the exponent 65537; only the modulus comes from the terminal.
		RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(key.last().getString("data"), 16), BigInteger.valueOf(65537));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
		String reply = manager.desRsa(hex(rsa.doFinal(MAIN_KEY)));
		// The terminal decrypts the main key and sends it back between 000002 and 03, with each
		// hex digit spread to 0x30 plus its value.
		assertEquals("000002" + CHexConver.addHex30(hex(MAIN_KEY)) + "03", reply);
	}

	@Test
	public void notConnectedEachReportsTheLinkDown() throws Exception {
		Answers answers = new Answers();
		peripheral.getSerialNo(answers, 1000);
		peripheral.getPublicKey(answers, 1, 1000);
		peripheral.loadMainKey(answers, MAIN_KEY, 1, 1, 1000);
		peripheral.loadWorkKey(answers, WORK_KEY, 1, 1, 1, 1000);
		peripheral.getPinNew(6, 1, CARD, answers, 1, 1, 1, 1000);
		peripheral.getPin(1, CARD, answers, 1, 1000);
		// With no connection, each of the six calls fails once with -0000.
		assertEquals(6, answers.failed.size());
		for (Bundle b : answers.failed) {
			assertEquals("-0000", b.getString("code"));
			assertEquals("设备连接断开", b.getString("message"));
		}
	}

	private void loadKeys() throws Exception {
		peripheral.loadMainKey(new Answers(), MAIN_KEY, 1, 1, 1000);
		peripheral.loadWorkKey(new Answers(), des(MAIN_KEY, WORK_KEY, Cipher.ENCRYPT_MODE), 1, 1, 1, 1000);
	}

	private static String pinOf(String encryptedBlock) throws Exception {
		// Decrypts the block under the plain work key, then strips the card field to get the
		// digits back.
		return Pin98Utils.unprocess(CARD, des(WORK_KEY, CHexConver.hexStringToBytes(encryptedBlock), Cipher.DECRYPT_MODE));
	}

	private static byte[] des(byte[] key, byte[] data, int mode) throws Exception {
		// Copies the 16-byte key into 24 bytes as K1 K2 K1, the form DESede takes. With no
		// padding, data must be a multiple of 8 bytes.
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) {
			k[i] = key[i % 16];
		}
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, "DESede"));
		return c.doFinal(data);
	}

	private static String hex(byte[] b) {
		return CHexConver.byte2HexStr(b);
	}
}
