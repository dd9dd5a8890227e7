/*
 * Stand-in for the bank teller's peripheral terminal (a device, not this product's code). It reads
 * what the SDK writes to output() and answers on input() in the terminal's wire formats, from
 * state that a run sets: firmware version, a swiped card, an inserted IC card, an ID card, typed
 * PINs, a finger, failing ports. Its DES packet codec and its keys are its own (javax.crypto).
 * A read with nothing presented waits: a later card answers it, a cancel frame answers it with 1C,
 * the timeout last set with 7E250C (3 s by default) answers it with 1B. Its input stream gives up
 * with an IOException after 20 s without data, so a mismatch fails a run instead of hanging it.
 * The PIN pad's SM algorithms (cipher type 2) are served with 3DES, like type 1.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TellerTerminal {

	private static final Charset GBK = Charset.forName("GBK");
	private static final long GIVE_UP_MS = 20000;
	private static final String CANCEL = "cancel";

	private final ArrayDeque<Byte> toSdk = new ArrayDeque<Byte>();
	private byte[] fromSdk = new byte[0];
	private boolean closed;

	private String versionText = "TELLER TERM 2.3 20261216";
	private int timeoutMs = 3000;
	private String btName = "GEIT-TELLER";
	private final StringBuilder printed = new StringBuilder();

	private String swipedTracks;
	private final Map<Character, String> icCard = new HashMap<Character, String>();
	private boolean icContactless;
	private Integer nextIcAck;
	private byte[] idText;
	private byte[] idPhoto;
	private byte[] finger;
	private Integer nextFingerAck;
	private boolean badWeiErLrc;
	private final ArrayDeque<String> pinEntries = new ArrayDeque<String>();
	private final boolean[] failingPorts = new boolean[3];
	private String psamAtr;

	private final String serial = "20261216A7";
	private final KeyPair rsa;
	private final byte[][] mainKeys = new byte[10][];
	private final byte[][] workKeys = new byte[10][];
	private int activeWorkKey;

	private String pending;
	private String pendingArg;
	private Object pendingToken;
	private ScheduledFuture<?> pendingTimer;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "terminal-timer");
		t.setDaemon(true);
		return t;
	});

	public TellerTerminal() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			rsa = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- what a run does

	/** The version query's text; its characters 12 to 14 are the firmware version. */
	public synchronized void setVersionText(String text) {
		versionText = text;
	}

	public synchronized void swipe(String track2, String track3, String track1) {
		swipedTracks = track2 + "|" + track3 + "|" + track1;
		answerPending();
	}

	/** Inserts (or taps) an IC card with the values of tags A to J. */
	public synchronized void insertIcCard(boolean contactless, String... valuesAtoJ) {
		icCard.clear();
		for (int i = 0; i < valuesAtoJ.length; i++) {
			icCard.put((char) ('A' + i), valuesAtoJ[i]);
		}
		icContactless = contactless;
	}

	public synchronized void removeIcCard() {
		icCard.clear();
	}

	/** The next IC command is answered with this ack byte alone. */
	public synchronized void failNextIc(int ack) {
		nextIcAck = ack;
	}

	/** Presents an ID card: the text fields in the card's layout, sex and nation as codes. */
	public synchronized void presentIdCard(String name, String sexCode, String nationCode, String birthday,
			String address, String idNumber, String authority, String validFrom, String validTo, byte[] photo) {
		String[] fields = { name, sexCode, nationCode, birthday, address, idNumber, authority, validFrom, validTo };
		int[] widths = { 30, 2, 4, 16, 70, 36, 30, 16, 16 };
		byte[] text = new byte[256];
		Arrays.fill(text, (byte) 0x20);
		for (int i = 1; i < 256; i += 2) {
			text[i] = 0;
		}
		int at = 0;
		for (int i = 0; i < fields.length; i++) {
			byte[] f = fields[i].getBytes(Charset.forName("UTF-16LE"));
			System.arraycopy(f, 0, text, at, Math.min(f.length, widths[i]));
			at += widths[i];
		}
		idText = text;
		idPhoto = photo;
		answerPending();
	}

	/** Places a finger on either fingerprint module; one read or registration lifts it. */
	public synchronized void placeFinger(byte[] minutiae) {
		finger = minutiae;
		answerPending();
	}

	/** The next fingerprint command is answered with this error ack. */
	public synchronized void failNextFinger(int ack) {
		nextFingerAck = ack;
	}

	/** The next reply of the second fingerprint module carries a wrong LRC. */
	public synchronized void corruptNextWeiErLrc() {
		badWeiErLrc = true;
	}

	/** One PIN entry, ended with Enter; each PIN read takes one entry. */
	public synchronized void typePin(String digits) {
		pinEntries.add(digits);
		answerPending();
	}

	/** One PIN entry that the customer cancels. */
	public synchronized void cancelPinEntry() {
		pinEntries.add(CANCEL);
		answerPending();
	}

	/** A PSAM card whose power-up answers 0000 and this answer-to-reset, instead of 9000. */
	public synchronized void insertPsam(String atrHex) {
		psamAtr = atrHex;
	}

	public synchronized void failPort(int port) {
		failingPorts[port] = true;
	}

	public synchronized String btName() {
		return btName;
	}

	/** What the terminal's own printer has printed. */
	public synchronized String printed() {
		return printed.toString();
	}

	public synchronized void close() {
		closed = true;
		timer.shutdownNow();
		notifyAll();
	}

	public InputStream input() {
		return input;
	}

	public OutputStream output() {
		return output;
	}

	// ---------------------------------------------------------------- the streams

	private final InputStream input = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			read(b, 0, 1);
			return b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (TellerTerminal.this) {
				long end = System.currentTimeMillis() + GIVE_UP_MS;
				while (toSdk.isEmpty()) {
					long left = end - System.currentTimeMillis();
					if (closed) {
						throw new IOException("terminal link closed");
					}
					if (left <= 0) {
						throw new IOException("terminal sent nothing for " + GIVE_UP_MS + " ms");
					}
					try {
						TellerTerminal.this.wait(left);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				int n = 0;
				while (n < len && !toSdk.isEmpty()) {
					b[off + n++] = toSdk.poll();
				}
				return n;
			}
		}

		@Override
		public int available() {
			synchronized (TellerTerminal.this) {
				return toSdk.size();
			}
		}
	};

	private final OutputStream output = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (TellerTerminal.this) {
				if (closed) {
					throw new IOException("terminal link closed");
				}
				byte[] joined = Arrays.copyOf(fromSdk, fromSdk.length + len);
				System.arraycopy(b, off, joined, fromSdk.length, len);
				fromSdk = joined;
				while (parseOne()) {
				}
			}
		}
	};

	private void send(byte... bytes) {
		for (byte b : bytes) {
			toSdk.add(b);
		}
		notifyAll();
	}

	private void send(String hex) {
		send(hexToBytes(hex));
	}

	// ---------------------------------------------------------------- frames from the SDK

	private int u(int i) {
		return fromSdk[i] & 0xFF;
	}

	private void consume(int len) {
		fromSdk = Arrays.copyOfRange(fromSdk, len, fromSdk.length);
	}

	/** Takes one whole frame off the buffer and answers it; false while the frame is incomplete. */
	private boolean parseOne() {
		int n = fromSdk.length;
		if (n == 0) {
			return false;
		}
		String name = "AT+NAME=";
		String head = new String(fromSdk, 0, Math.min(n, name.length()), Charset.forName("ISO-8859-1"));
		if (name.startsWith(head)) {
			if (n <= name.length()) {
				return false;
			}
			// The rename has no terminator: it is all that one write brought.
			btName = new String(fromSdk, name.length(), n - name.length(), Charset.forName("ISO-8859-1"));
			consume(n);
			send("OK".getBytes());
			return true;
		}
		if (u(0) == 0x02) {
			if (n < 5) {
				return false;
			}
			int dlen = Integer.parseInt(unhex30At(1, 4), 16);
			int padded = (dlen + 7) / 8 * 8;
			int total = 1 + 4 + padded * 2 + 2 + 1;
			if (n < total) {
				return false;
			}
			byte[] plain = des(hexToBytes(unhex30At(5, padded * 2)), Cipher.DECRYPT_MODE);
			consume(total);
			onPacket(hex(Arrays.copyOf(plain, dlen)));
			return true;
		}
		if (u(0) != 0x7E || (n > 1 && u(1) != 0x25)) {
			consume(1);
			return true;
		}
		if (n < 3) {
			return false;
		}
		int cc = u(2);
		if (cc == 0x55) {
			if (n < 5) {
				return false;
			}
			consume(5);
			cancel();
			return true;
		}
		if (n < 6) {
			return false;
		}
		switch (cc) {
		case 0x0C:
			if (n < 8) {
				return false;
			}
			timeoutMs = ((u(6) << 8) | u(7)) * 100;
			consume(8);
			send((byte) 0x30);
			return true;
		case 0x41:
		case 0x43:
			// The packet that follows says which unit it is for.
			consume(6);
			return true;
		case 0x42:
			consume(6);
			await("id", null);
			return true;
		case 0xFF:
			consume(6);
			send("7E25FFFFFFFF");
			return true;
		case 0xF1:
		case 0xF2:
			if (n < 14) {
				return false;
			}
			byte[] echo = Arrays.copyOfRange(fromSdk, 6, 14);
			consume(14);
			send(failingPorts[cc - 0xF0] ? new byte[] { 0x1B } : echo);
			return true;
		case 0x46:
			return parseFinger(n);
		case 0x91:
		case 0x92:
		case 0x93:
			return parseIc(n, cc);
		default:
			consume(6);
			return true;
		}
	}

	private boolean parseFinger(int n) {
		if (n < 7) {
			return false;
		}
		if (u(6) == 0x0A) {
			if (n < 23) {
				return false;
			}
			String cmd = unhex30At(9, 14).substring(0, 2);
			consume(23);
			if (nextFingerAck != null) {
				fingerReply(cmd, nextFingerAck, new byte[1]);
				nextFingerAck = null;
			} else if ("61".equals(cmd)) {
				fingerReply(cmd, 0, new byte[] { 0, 0, 0x40, 0x50 });
			} else {
				await("finger", cmd);
			}
			return true;
		}
		if (n < 12) {
			return false;
		}
		int len = Integer.parseInt(unhex30At(8, 4), 16);
		int total = 8 + (2 + len + 1) * 2 + 1;
		if (n < total) {
			return false;
		}
		String code = unhex30At(12, 2);
		consume(total);
		weiErReply(code);
		return true;
	}

	private boolean parseIc(int n, int cc) {
		if (n < 9) {
			return false;
		}
		int len1 = (u(7) << 8) | u(8);
		if (n < 11 + len1) {
			return false;
		}
		int len2 = (u(9 + len1) << 8) | u(10 + len1);
		int total = 11 + len1 + len2;
		if (n < total) {
			return false;
		}
		int type = u(6);
		String first = new String(fromSdk, 9, len1, GBK);
		String second = new String(fromSdk, 11 + len1, len2, GBK);
		consume(total);
		if (nextIcAck != null) {
			send((byte) (int) nextIcAck);
			nextIcAck = null;
			return true;
		}
		if (icCard.isEmpty()) {
			send((byte) 0x32);
			return true;
		}
		send((byte) (type != 2 ? 0x30 : icContactless ? 0x03 : 0x02));
		if (cc == 0x91) {
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			for (char tag : first.toCharArray()) {
				if (icCard.containsKey(tag)) {
					byte[] value = icCard.get(tag).getBytes(GBK);
					byte[] head = String.format("%c%03d", tag, value.length).getBytes(GBK);
					info.write(head, 0, head.length);
					info.write(value, 0, value.length);
				}
			}
			sendBlock(info.toByteArray());
		} else if (cc == 0x92) {
			sendBlock(hexToBytes(field55(first)));
		} else {
			sendBlock(Arrays.copyOf(sha256("TC" + icCard.get('A') + first + second), 8));
			sendBlock(hexToBytes("20" + hex(Arrays.copyOf(sha256(second), 4))));
		}
		return true;
	}

	private void sendBlock(byte[] block) {
		send((byte) (block.length >> 8), (byte) block.length);
		send(block);
	}

	/** The 55 field of an ARQC from the card and the transaction data (letter, 3-digit length, value). */
	private String field55(String txData) {
		Map<Character, String> tx = new HashMap<Character, String>();
		for (int i = 0; i + 4 <= txData.length();) {
			int len = Integer.parseInt(txData.substring(i + 1, i + 4));
			tx.put(txData.charAt(i), txData.substring(i + 4, i + 4 + len));
			i += 4 + len;
		}
		String cryptogram = hex(Arrays.copyOf(sha256(icCard.get('A') + txData), 8));
		// This firmware writes the CVM results' length as 01 before their three bytes.
		return "9F2608" + cryptogram + "9F270180" + "9F36020001" + "95050000000000" + "9A03" + tx.get('S')
				+ "9C01" + tx.get('T') + "9F0206" + tx.get('P') + "9F0306" + tx.get('Q') + "5F2A02" + tx.get('R')
				+ "9F1A02" + tx.get('R') + "82027C00" + "9F34011F0302";
	}

	// ---------------------------------------------------------------- packets

	private void onPacket(String data) {
		if ("0089".equals(data)) {
			reply("0000" + hex(versionText.getBytes(GBK)) + "00");
		} else if (data.startsWith("0022") && psamAtr != null) {
			reply("0000" + psamAtr);
		} else if (data.startsWith("0022") || data.startsWith("0023")) {
			reply("9000");
		} else if ("0053".equals(data)) {
			await("mag", null);
		} else if (data.startsWith("0040") || data.startsWith("0041") || data.startsWith("0042")) {
			if (data.startsWith("004101")) {
				for (int i = Integer.parseInt(data.substring(6, 8), 16); i > 0; i--) {
					printed.append('\n');
				}
			} else if (data.startsWith("004202")) {
				printed.append(new String(hexToBytes(data.substring(6)), Charset.forName("GB2312")));
			}
			reply("0000");
		} else if (data.startsWith("00601B")) {
			pinPad(data.substring(6));
		}
	}

	private void reply(String hexData) {
		String data = hexData;
		int len = data.length() / 2;
		while (data.length() % 16 != 0) {
			data += "0";
		}
		byte[] cipher = des(hexToBytes(data), Cipher.ENCRYPT_MODE);
		send("02" + hex30(String.format("%04X", len)) + hex30(hex(cipher)) + hex30(hex(new byte[] { xor(cipher) })) + "03");
	}

	private void replyValue(String hexValue) {
		reply("000002" + hex30(hexValue) + "03");
	}

	private void pinPad(String cmd) {
		String body = cmd.length() > 6 ? cmd.substring(0, cmd.length() - 4) : cmd;
		if (cmd.startsWith("4E") || cmd.startsWith("4F") || cmd.startsWith("43") || cmd.startsWith("52")) {
			reply("0000AA");
		} else if (cmd.startsWith("0030") || cmd.startsWith("0031")) {
			await("pin", null);
		} else if (cmd.matches("(49|35)3[01]34.*")) {
			await("pin", unhex30(body.substring(6)));
		} else if (cmd.startsWith("32")) {
			replyValue(((RSAPublicKey) rsa.getPublic()).getModulus().toString(16).toUpperCase());
		} else if (cmd.startsWith("31")) {
			replyValue(serial);
		} else if (cmd.startsWith("33")) {
			// 33, key type, 30 3c (main key c), the key in hex30.
			byte[] key = hexToBytes(unhex30(body.substring(8)));
			if (key.length == 128) {
				key = rsa(key);
			}
			mainKeys[cmd.charAt(7) - '0'] = key;
			replyValue(hex(Arrays.copyOf(desede(key, new byte[8], Cipher.ENCRYPT_MODE), 4)));
		} else if (cmd.startsWith("53") || cmd.startsWith("34")) {
			String payload = unhex30(body.substring(2));
			byte[] mainKey = mainKeys[payload.charAt(1) - '0'];
			if (mainKey == null) {
				reply("0000EE");
				return;
			}
			workKeys[payload.charAt(3) - '0'] = desede(mainKey, hexToBytes(payload.substring(4)), Cipher.DECRYPT_MODE);
			reply("0000AA");
		} else if (cmd.startsWith("41")) {
			// 41, 30 3w, 30 3w, 30 32.
			activeWorkKey = cmd.charAt(5) - '0';
			reply("0000AA");
		} else if (cmd.startsWith("48") || cmd.startsWith("36")) {
			replyValue(hex(desede(workKeys[activeWorkKey], hexToBytes(body.substring(2)), Cipher.ENCRYPT_MODE)));
		} else if (cmd.startsWith("30")) {
			replyValue(hex(rsa(hexToBytes(unhex30(body.substring(2))))));
		}
	}

	// ---------------------------------------------------------------- reads that wait

	private void await(String what, String arg) {
		pending = what;
		pendingArg = arg;
		if (answerPending()) {
			return;
		}
		final Object token = new Object();
		pendingToken = token;
		pendingTimer = timer.schedule(() -> {
			synchronized (TellerTerminal.this) {
				if (pendingToken == token) {
					endPending(true);
				}
			}
		}, timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Answers the waiting read if what it waits for is there now. */
	private boolean answerPending() {
		if (pending == null) {
			return false;
		}
		if ("mag".equals(pending) && swipedTracks != null) {
			reply("0000" + hex(swipedTracks.getBytes(GBK)));
			swipedTracks = null;
		} else if ("id".equals(pending) && idText != null) {
			send((byte) 0x30);
			sendBlock(idText);
			sendBlock(idPhoto);
			idText = null;
		} else if ("finger".equals(pending) && finger != null) {
			byte[] data = finger;
			if ("64".equals(pendingArg)) {
				// The user's name travels zero-terminated after its length.
				byte[] user = "teller".getBytes();
				data = new byte[1 + user.length + 1 + finger.length];
				data[0] = (byte) user.length;
				System.arraycopy(user, 0, data, 1, user.length);
				System.arraycopy(finger, 0, data, user.length + 2, finger.length);
			}
			fingerReply(pendingArg, 0, data);
			finger = null;
		} else if ("pin".equals(pending) && !pinEntries.isEmpty()) {
			String entry = pinEntries.poll();
			if (CANCEL.equals(entry)) {
				keyEvent("0066", -1);
				reply("000066");
			} else {
				for (int i = 1; i <= entry.length(); i++) {
					keyEvent("002A", i);
				}
				keyEvent("000D", entry.length());
				if (pendingArg != null && workKeys[activeWorkKey] == null) {
					// No work key to form the PIN block under: an error reply.
					reply("0000EE");
				} else {
					replyValue(pendingArg == null ? entry : hex(pinBlock(entry, pendingArg)));
				}
			}
		} else {
			return false;
		}
		clearPending();
		return true;
	}

	private void cancel() {
		if (pending != null) {
			endPending(false);
		}
	}

	private void endPending(boolean timedOut) {
		if ("pin".equals(pending)) {
			keyEvent(timedOut ? "001B" : "0066", -1);
			reply(timedOut ? "00001B" : "000066");
		} else {
			send((byte) (timedOut ? 0x1B : 0x1C));
		}
		clearPending();
	}

	private void clearPending() {
		pending = null;
		pendingToken = null;
		if (pendingTimer != null) {
			pendingTimer.cancel(false);
			pendingTimer = null;
		}
	}

	/** Firmware 2.3 and later report each key outside the packet; the length byte's hex reads as decimal. */
	private void keyEvent(String key, int length) {
		double version;
		try {
			version = Double.parseDouble(versionText.substring(12, 15));
		} catch (RuntimeException e) {
			return;
		}
		if (version >= 2.3) {
			send(key);
			if (length >= 0) {
				send((byte) Integer.parseInt(String.valueOf(length), 16));
			}
		}
	}

	private void fingerReply(String cmd, int ack, byte[] data) {
		String body = cmd + String.format("%02X%08X", ack, data.length) + hex(data);
		send((byte) 0x7E, (byte) 0x53);
		send(hex30(body + hex(new byte[] { xor(hexToBytes(body)) })));
	}

	private void weiErReply(String code) {
		byte[] data = finger == null ? new byte[0] : finger;
		finger = null;
		String body = String.format("%04X", data.length + 2) + (data.length == 0 ? "01" : "00") + code + hex(data);
		byte lrc = xor(hexToBytes(body));
		if (badWeiErLrc) {
			lrc ^= (byte) 0xFF;
			badWeiErLrc = false;
		}
		send((byte) 0x02);
		send(hex30(body + hex(new byte[] { lrc })));
		send((byte) 0x03);
	}

	// ---------------------------------------------------------------- codecs and keys

	/** ISO 9564 format 0 block of the PIN and 12 card digits, under the active work key. */
	private byte[] pinBlock(String pin, String cardDigits) {
		String pinField = String.format("%02d", pin.length()) + pin;
		while (pinField.length() < 16) {
			pinField += "F";
		}
		byte[] block = hexToBytes(pinField);
		byte[] pan = hexToBytes("0000" + cardDigits);
		for (int i = 0; i < 8; i++) {
			block[i] ^= pan[i];
		}
		return desede(workKeys[activeWorkKey], block, Cipher.ENCRYPT_MODE);
	}

	private byte[] des(byte[] data, int mode) {
		return cipher("DES", "12345678".getBytes(), data, mode);
	}

	private static byte[] desede(byte[] key, byte[] data, int mode) {
		// Single (K), double (K1 K2 K1) or triple length.
		byte[] k = new byte[24];
		for (int i = 0; i < 24; i++) {
			k[i] = key[i % key.length];
		}
		return cipher("DESede", k, data, mode);
	}

	private static byte[] cipher(String algorithm, byte[] key, byte[] data, int mode) {
		try {
			Cipher c = Cipher.getInstance(algorithm + "/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, algorithm));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] rsa(byte[] block) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			return c.doFinal(block);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(GBK));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte xor(byte[] bytes) {
		byte x = 0;
		for (byte b : bytes) {
			x ^= b;
		}
		return x;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private static byte[] hexToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hex30(String hex) {
		StringBuilder sb = new StringBuilder();
		for (char c : hex.toCharArray()) {
			sb.append('3').append(c);
		}
		return sb.toString();
	}

	private static String unhex30(String hex30) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < hex30.length(); i += 2) {
			sb.append(hex30.charAt(i));
		}
		return sb.toString();
	}

	/** The hex digits carried by len hex30 bytes of the buffer from index start. */
	private String unhex30At(int start, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + len; i++) {
			sb.append(Character.toUpperCase(Character.forDigit(u(i) & 0x0F, 16)));
		}
		return sb.toString();
	}
}
