/*
 * Talks to an ID card reader over a stream pair taken from an FT_Device through IsAdapter and
 * OsAdapter, or from a connected Bluetooth socket. Each command is a fixed hex frame answered by
 * one ack byte that must be 0x30. read then takes two length-prefixed blocks through MessageUtils,
 * cuts the first into UTF-16LE fields at fixed byte offsets, maps the sex and nation codes to
 * names, and keeps the second as photo bytes plus their Base64 text.
 */
package com.mibelor.service;

import android.util.Base64;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * ID card reader driver: asks the terminal for a card and parses the card's text and photo.
 */
public class ParseSFZ {

	/**
	 * The 56 entries start at code 1, so nation maps code n to NATIONS[n - 1].
	 */
	private static final String[] NATIONS = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
			"满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西",
			"景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒",
			"乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	private OutputStream os = null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();

	public ParseSFZ(FT_Device ft_Device) {
		this.os = new OsAdapter(ft_Device);
		this.is = new IsAdapter(ft_Device);
	}

	/**
	 * The service must have connected first; until then getBsocket returns null and this line
	 * throws NullPointerException.
	 */
	public ParseSFZ(BluetoothChatService mChatService) throws IOException {
		this.os = mChatService.getBsocket().getOutputStream();
		this.is = mChatService.getBsocket().getInputStream();
	}

	/**
	 * 设置单包超时
	 */
	public boolean setOutTime(int timeout) throws IOException {
		String way = "7E250CFFFFFF";
		// The timeout is divided by 100 and sent as two bytes, high then low. Example: 3000 gives
		// 30, so the bytes are 00 and 1E and the frame is 7E250CFFFFFF001E. Remainders below 100
		// are dropped, and a quotient above 65535 loses its upper bits because int2bytes keeps
		// only the low byte.
		String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes((timeout / 100) / 256, 1));
		String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes((timeout / 100) % 256, 1));
		os.write(CHexConver.hexStringToBytes(way + hexTimeout1 + hexTimeout2));
		byte[] ack = new byte[1];
		message.read(ack, is, 0, 1);
		// Only the ack byte 0x30 counts as accepted; any other byte gives false.
		return "30".equals(CHexConver.byte2HexStr(ack));
	}

	/**
	 * 读身份证: the ack, then the 256-byte UCS-2 little-endian text and the photo, each behind a
	 * 2-byte big-endian length.
	 */
	public People read() throws IOException {
		People people = new People();
		os.write(CHexConver.hexStringToBytes("7E2542FFFFFF"));
		byte[] ack = new byte[1];
		message.read(ack, is, 0, 1);
		String ackStr = CHexConver.byte2HexStr(ack);
		if (!"30".equals(ackStr)) {
			// A refused request returns a People whose resultMsg is the ack in hex and whose other
			// fields are null.
			people.resultMsg = ackStr;
			return people;
		}
		// The text block comes first and the photo block second, the order of the reader's reply.
		byte[] text = message.getData(is);
		people.photo = message.getData(is);
		// Offsets count UTF-16LE bytes, two per character: name 15 characters, sex 1, nation 2,
		// birth date 8, address 35, ID number 18, issuer 15 and each date 8, ending at byte 220 of
		// the 256.
		people.peopleName = field(text, 0, 30);
		people.peopleSex = sex(field(text, 30, 2));
		people.peopleNation = nation(field(text, 32, 4));
		people.peopleBirthday = field(text, 36, 16);
		people.peopleAddress = field(text, 52, 70);
		people.peopleIDCode = field(text, 122, 36);
		people.department = field(text, 158, 30);
		people.startDate = field(text, 188, 16);
		people.endDate = field(text, 204, 16);
		// NO_WRAP keeps the Base64 text on one line.
		people.picsrc = Base64.encodeToString(people.photo, Base64.NO_WRAP);
		people.resultMsg = "success";
		return people;
	}

	private static String field(byte[] text, int start, int len) {
		// A short text block gives empty strings past its end and clips the field it ends in
		// instead of throwing; trim strips the padding spaces.
		if (start >= text.length) {
			return "";
		}
		return new String(text, start, Math.min(len, text.length - start), StandardCharsets.UTF_16LE).trim();
	}

	private static String sex(String code) {
		if ("1".equals(code)) {
			return "男";
		} else if ("2".equals(code)) {
			return "女";
		}
		// Codes other than "1" and "2" pass through unchanged.
		return code;
	}

	private static String nation(String code) {
		try {
			// Example: "01" parses to 1 and gives 汉. "57" is past the list and a non-numeric code
			// throws; both return the code as it came.
			int i = Integer.parseInt(code);
			if (i >= 1 && i <= NATIONS.length) {
				return NATIONS[i - 1];
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * 身份证信息
	 */
	public static class People {
		/**
		 * Only ParseSFZ.read fills these; as the enclosing class it sets the private fields
		 * directly, and callers get getters only.
		 */
		private String resultMsg;
		private String peopleName;
		private String peopleSex;
		private String peopleNation;
		private String peopleBirthday;
		private String peopleAddress;
		private String peopleIDCode;
		private String department;
		private String startDate;
		private String endDate;
		private byte[] photo;
		private String picsrc;

		public String getResultMsg() {
			return resultMsg;
		}

		public String getPeopleName() {
			return peopleName;
		}

		public String getPeopleSex() {
			return peopleSex;
		}

		public String getPeopleNation() {
			return peopleNation;
		}

		public String getPeopleBirthday() {
			return peopleBirthday;
		}

		public String getPeopleAddress() {
			return peopleAddress;
		}

		public String getPeopleIDCode() {
			return peopleIDCode;
		}

		public String getDepartment() {
			return department;
		}

		public String getStartDate() {
			return startDate;
		}

		public String getEndDate() {
			return endDate;
		}

		public byte[] getPhoto() {
			return photo;
		}

		public String getPicsrc() {
			return picsrc;
		}
	}
}
