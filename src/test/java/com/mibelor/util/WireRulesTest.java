/*
 * Checks the SDK's encoding helpers without any device: framing and reading encrypted packets over
 * a byte stream, hex conversions, the PIN block, tag-length-value parsing of IC user info, and
 * JSON key order. Each test builds its input by hand and compares exact strings, so a change in
 * any helper's output format fails here first.
 */
package com.mibelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encodings that every terminal job rests on. */
@RunWith(RobolectricTestRunner.class)
public class WireRulesTest {

	private final MessageUtils message = new MessageUtils();

	@Test
	public void encryptedPacketRoundTripsThroughTheStream() throws Exception {
		// Each data string is framed, fed back as raw bytes, read off the stream and unframed. The
		// read must equal the whole frame, and unframing must give the data back.
		for (String data : new String[] { "0053", "00601B4E30360D0A0102030405060708" }) {
			String packet = message.packetEncryMessage(data);
			ByteArrayInputStream in = new ByteArrayInputStream(CHexConver.hexStringToBytes(packet));
			String read = message.getDevEncryResp(in);
			assertEquals(packet, read);
			assertEquals(data, message.parseEncryMessage(read));
		}
		// A lone 1B unframes to "timeout", while a lone 1C passes through unchanged, both from
		// parseEncryMessage and from the stream reader.
		assertEquals("timeout", message.parseEncryMessage("1B"));
		assertEquals("1C", message.parseEncryMessage("1C"));
		assertEquals("1C", message.getDevEncryResp(new ByteArrayInputStream(new byte[] { 0x1C })));
	}

	@Test
	public void hexHelpersFollowTheWireRules() {
		// Each hex digit becomes one byte of 0x30 plus its value: A gives 3A and 5 gives 35.
		// removeHex30 undoes this.
		assertEquals("3A35", CHexConver.addHex30("A5"));
		assertEquals("A5", CHexConver.removeHex30("3A35"));
		assertEquals("01FF", CHexConver.byte2HexStr(CHexConver.int2bytes(511, 2)));
		assertEquals(0xFFFE, CHexConver.byteArray2int(new byte[] { (byte) 0xFF, (byte) 0xFE }));
		// XOR of the bytes 7E, 25, 55, 55: 7E^25=5B, then ^55=0E, then ^55=5B.
		assertEquals("5B", CHexConver.hexStrXOR("7E255555"));
		assertArrayEquals(new byte[] { (byte) 0xAB, 0x0c }, CHexConver.hexStringToBytes("ab0C"));
		// Padding to 5 with "0" on the left gives 00042, and a longer input is cut to its first 4
		// characters.
		assertEquals("00042", CHexConver.generateValue("42", 5, "left", "0"));
		assertEquals("1234", CHexConver.generateValue("123456", 4, "left", "0"));
	}

	@Test
	public void pinBlockIsReversible() {
		String card = "6222021234567890";
		byte[] block = Pin98Utils.getPinBlock("123456", card);
		// XOR with the card field leaves the PIN field: length 06, the digits, then F padding. The
		// card field is 0000 plus the 12 card digits before the check digit.
		assertEquals("06123456FFFFFFFF", CHexConver.byte2HexStr(xor(block, CHexConver.hexStringToBytes("0000202123456789"))));
		assertEquals("123456", Pin98Utils.unprocess(card, block));
	}

	@Test
	public void icUserInfoIsParsedByTagLengthAndGbkValue() throws Exception {
		// Tag A has length 016 and 16 digits; tag B has length 004. The two Chinese characters
		// take 4 bytes in GBK, so lengths count bytes, not characters.
		byte[] info = "A0166222021234567890B004张三".getBytes(Charset.forName("GBK"));
		Map<String, String> map = MessageUtils.parseIcUserInfo2(info);
		assertEquals("6222021234567890", map.get("A"));
		assertEquals("张三", map.get("B"));
	}

	@Test
	public void jsonKeysKeepTheTextOrder() throws Exception {
		Iterator<String> keys = new MyJSONObject("{\"string\":[],\"bitmap\":[],\"barCode\":[],\"a\":1}").keys();
		List<String> order = new ArrayList<String>();
		while (keys.hasNext()) {
			order.add(keys.next());
		}
		assertEquals("[string, bitmap, barCode, a]", order.toString());
	}

	/**
	 * XORs byte by byte over a's length, so b must be at least as long as a.
	 */
	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}
}
