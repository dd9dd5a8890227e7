/*
 * Drives a card reader's IC-chip and PSAM functions over a pair of byte streams, which come either
 * from an FTDI device wrapped in adapters or from a Bluetooth socket. Each public operation writes
 * a command frame to the output stream: a fixed header, then fields that each carry a length
 * prefix. It then reads a one-byte acknowledgement through readAck and, when that is accepted, a
 * two-byte length followed by that many payload bytes. readNew builds on getIcCardInfo, turning
 * its semicolon-joined text into an ICCardInfo, while readPSAM runs the two-step PSAM exchange and
 * maps its status through checkICCardData. Every call shares the same streams and MessageUtils
 * instance, so exchanges made at the same time would interleave their bytes.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.bean.ICCardInfo;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.Log4jUtil;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.ResultUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class DrvICCard {

	/**
	 * Set once by a constructor; every method writes commands to os and reads replies from is.
	 */
	private OutputStream os = null;
	private InputStream is = null;
	
	/**
	 * Reads fixed byte counts from is and builds and sends the encrypted packets that the PSAM
	 * path uses.
	 */
	MessageUtils message = new MessageUtils();

	/**
	 * Wraps the FTDI device in stream adapters so the rest of the class works only with plain
	 * streams.
	 */
	public DrvICCard(FT_Device ft_Device) {
		this.os = new OsAdapter(ft_Device);
		this.is = new IsAdapter(ft_Device);
	}
	
	/**
	 * Takes the streams of the service's Bluetooth socket; getting either stream may throw
	 * IOException here.
	 */
	public DrvICCard(BluetoothChatService mChatService) throws IOException {
		this.os = mChatService.getBsocket().getOutputStream();
		this.is = mChatService.getBsocket().getInputStream();
	}

	/**
	 * Reads the chip through getIcCardInfo. On failure it returns an ICCardInfo with result false
	 * plus a code and message; on success it fills eleven fields from the semicolon-separated
	 * answer.
	 */
	public ICCardInfo readNew(int type, String aidList, String tagList) throws IOException {

		Log4jUtil.debug(this.getClass(), "DrvICCard->ICCardInfo...");

		ICCardInfo info = new ICCardInfo();

		String result = getIcCardInfo(type, aidList, tagList);
		// getIcCardInfo marks a rejected acknowledgement as "errer;" followed by the ack in hex,
		// so val[1] is that ack; for example "errer;1B" maps to code -1005 (read timeout).
		if (result.contains("errer")) {
			info.setResult(false);
			String val[] = result.split(";");
			if (val[1].equals("1B")) {
				info.setCode("-1005");
				info.setResultMsg("读取超时");
			} else if (val[1].equals("32")) {
				info.setCode("-1004");
				info.setResultMsg("未放置银行卡");
			} else if (val[1].equals("1C")) {
				info.setCode("-9999");
				info.setResultMsg("取消读卡");
			} else {
				// Any other rejected ack is reported by interface: type 0 (contact) gives -1002,
				// and any other type gives -1003 (contactless).
				if (type == 0) {
					info.setCode("-1002");
					info.setResultMsg("IC接触读取失败");
				} else {
					info.setCode("-1003");
					info.setResultMsg("IC非接读取失败");
				}
			}
			return info;
		} else {

			info.setResult(true);
			info.setResultMsg("success");
			// The success text holds ten map values and then the ack, so val[10] is the ack hex,
			// which is stored as the read type; a value missing from the map arrives here as the
			// text "null".
			String val[] = result.split(";");
			int valLen = val.length;
			info.setId(val[0] + "");
			info.setCardholderName(val[1] + "");
			info.setCredentialType(val[2]);
			info.setIdNumber(val[3] + "");
			info.setTrack2(val[4] + "");
			info.setTrack1(val[5] + "");
			info.setAccountBalance(val[6] + "");
			info.setBalanceCap(val[7] + "");
			info.setValidity(val[8] + "");
			info.setSerial(val[9] + "");
			info.setReadType(val[10] + "");
		}
		return info;
	}

	/**
	 * 设置单包超时
	 * 
	 * @param timeout
	 * @return
	 * @throws IOException
	 */
	public boolean setOutTime(int timeout) throws IOException {
		String way = "7E250CFFFFFF";

		// The timeout is sent in units of 100 as two bytes, high byte first. For example, 30000
		// gives 300, so timeout1 = 1 and timeout2 = 44, sent as 0x01 then 0x2C.
		int timeout1 = (timeout / 100) / 256;
		int timeout2 = (timeout / 100) % 256;

		String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
		String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));

		os.write(CHexConver.hexStringToBytes(way + hexTimeout1 + hexTimeout2));

		byte[] ack = new byte[1];
		message.read(ack, is, 0, 1);
		String result = CHexConver.byte2HexStr(ack);

		// Only an ack of 0x30 counts as accepted; any other byte returns false.
		if (result.equals("30")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Powers the PSAM card through readPsamCardEncry and returns Chinese text meaning power-on
	 * succeeded or failed, depending on whether checkICCardData maps the status to "success".
	 */
	public String readPSAM() throws IOException {

		String info = "";

		// On failure this is already a message from checkICCardData, and checking it a second time
		// does not map it to "success", so the failure text is chosen.
		String result = readPsamCardEncry(os, is);

		String flag = checkICCardData(result);

		Log4jUtil.debug(this.getClass(), "DrvICCard->ICCardInfo:flag=" + flag);
		if (flag.contains("success")) {
			info = "上电成功！";
		} else {
			info = "上电失败！";
		}
		return info;
	}

	/**
	 * Writes the raw header, pauses, then sends a first encrypted command and checks its status.
	 * Only if that succeeds does it send a second encrypted command, whose reply is read but
	 * dropped; the first reply is what gets returned.
	 */
	private String readPsamCardEncry(OutputStream os, InputStream is) throws IOException {

		String way = "7E2541FFFFFF";

		byte[] buff0 = CHexConver.hexStringToBytes(way);

		os.write(buff0);

		try {
			// Pauses 200 ms between the header and the encrypted packet; an interrupt is only
			// printed, and the exchange goes on.
			Thread.sleep(200);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		String msg = "";
		String data = "0022000010";
		msg = message.packetEncryMessage(data);

		String result = message.sendEncryMsgReData(os, is, msg);

		String upflag = checkICCardData(result);
		// A failing status stops the exchange here and returns the mapped message instead of the
		// raw code.
		if (!upflag.contains("success")) {
			return upflag;
		}
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (upflag.contains("success")) {
			msg = "002310";
			msg = message.packetEncryMessage(msg);

			message.sendEncryMsgReData(os, is, msg);

		}

		return result;
	}

	/**
	 * Maps a device status string to "success", to "success;" plus trailing data, or to Chinese
	 * error text. Exact codes are tested before the prefix rules, so "0000" on its own yields
	 * plain "success". data must not be null, because the startsWith test would throw.
	 */
	private String checkICCardData(String data) {
		if ("timeout".equals(data)) {
			return "操作超时";
		} else if ("1005".equals(data)) {
			return "IC卡上电失败[" + data + "]";
		} else if ("1001".equals(data)) {
			return "IC卡下电失败[" + data + "]";
		} else if ("2005".equals(data)) {
			return "PSAM卡上电失败[" + data + "]";
		} else if ("2001".equals(data)) {
			return "PSAM卡下电失败[" + data + "]";
		} else if ("1007".equals(data)) {
			return "操作接触式用户卡数据出现错误[" + data + "]";
		} else if ("6983".equals(data)) {
			return "，验证失败已累计3次，卡锁定，无法再进行密码操作![" + data + "]";
		} else if (data.startsWith("63C")) {
			int x = 0;
			if (data.length() == 4) {
				x = Integer.parseInt(data.substring(data.indexOf("63C") + 3, data.indexOf("63C") + 4));
			}
			return "，验证失败，再失败" + x + "次，你的卡将被锁定。[" + data + "]";
		} else if ("9000".equals(data)) {
			return "success";
		} else if ("6107".equals(data)) {
			return "success";
		} else if ("6108".equals(data)) {
			return "success";
		} else if ("610A".equals(data)) {
			return "success";
		} else if (data.equals("0000")) {
			return "success";
		} else if(data.length() >= 4){
			if(data.substring(0, 4).equals("0000")){
				return "success;" + data.substring(4, data.length());
			}else{
				return "未知情况!";
			}
		}else {
			return "未知情况!";
		}
	}
	
	private String analysisICData(String ICData, String tagList){
		if(ICData.equals("") || tagList.equals("")){
			return "";
		}
		
		String result = "";
		
		try {
			int len = 0;
			char stringArr[] = tagList.toCharArray();  
		    for (int i = 0; i < stringArr.length; i++){  
		    	len = Integer.parseInt(ICData.substring(ICData.indexOf(stringArr[i]) + 1, 
		    			ICData.indexOf(stringArr[i]) + 4));
		    	
		    	System.out.println("len:>>>" + len);
		    	
		    	result += ICData.substring(ICData.indexOf(stringArr[i]) + 4, 
		    			ICData.indexOf(stringArr[i]) + 4 + len) + ";";
		    }  
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		}
		return result;
		
	}

	/**
	 * 从IC卡上获取卡信息
	 * 
	 * @param readType
	 *            0接触1非接
	 * @return
	 * @throws IOException
	 */
	public String getIcCardInfo(int readType, String aidList, String tagList) throws IOException {

		aidList = "A000000333010101";
		
		// The frame is sent in this order: header, read type as one byte, tag-list length as two
		// bytes, tag-list bytes, AID length as two bytes, then the AID bytes only when that length
		// is not zero.
		String way = "7E2591FFFFFF";

		String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));

		int aidListLen = aidList.length();
		if (aidList.trim().equals("")) {
			aidListLen = 0;
		}
		String hexaidLen = CHexConver.byte2HexStr(CHexConver.int2bytes(aidListLen, 2));

		int taglistlen = tagList.length();
		String hexTaglistLen = CHexConver.byte2HexStr(CHexConver.int2bytes(taglistlen, 2));

		os.write(CHexConver.hexStringToBytes(way + hexReadType + hexTaglistLen));
		os.write(tagList.getBytes());

		os.write(CHexConver.hexStringToBytes(hexaidLen));

		if (aidListLen != 0) {
			os.write(aidList.getBytes());
		}

		// Acks 30, 02 and 03 are accepted; any other ack ends the exchange with "errer;" plus the
		// ack, so that readNew can map it.
		String ackStr = readAck();

		if (!checkIcResult(ackStr)) {
			return "errer;" + ackStr;
		}

		// The payload length comes from two bytes decoded by CHexConver.byteArray2int; a length of
		// zero leaves userInfo empty and skips the read.
		byte[] userInfoLen = new byte[2];
		message.read(userInfoLen, is, 0, 2);

		int len = CHexConver.byteArray2int(userInfoLen);

		byte[] userInfo = new byte[len];
		if (len > 0) {
			message.read(userInfo, is, 0, len);
		}

		// Values are joined in key order A to J with the ack last, which is the eleven-field
		// layout that readNew indexes.
		Map<String, String> map = MessageUtils.parseIcUserInfo2(userInfo);

		return map.get("A") + ";" + map.get("B") + ";" + map.get("C") + ";" + map.get("D") + ";" + 
		map.get("E") + ";" + map.get("F") + ";" + map.get("G") + ";" + map.get("H") + ";" + map.get("I") +";" + 
		map.get("J") + ";" + ackStr;

	}

	/**
	 * 返回ARQC
	 * 
	 * @param readType
	 * @param aidList
	 * @param txData
	 * @return
	 * @throws IOException
	 */
	public String getArqc(int readType, String aidList, String txData) throws IOException {
		// Uses the same frame shape as getIcCardInfo, but puts the transaction data before the
		// AID, and always sends the AID, even when it is empty. On an accepted ack the ARQC bytes
		// come back as hex wrapped by ResultUtil.addSuccess; otherwise the bare ack hex is
		// returned.
		String way = "7E2592FFFFFF";

		String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));

		int aidListLen = aidList.length();
		String hexaidLen = CHexConver.byte2HexStr(CHexConver.int2bytes(aidListLen, 2));

		int txDataLen = txData.length();
		String hexTxdataLen = CHexConver.byte2HexStr(CHexConver.int2bytes(txDataLen, 2));

		os.write(CHexConver.hexStringToBytes(way + hexReadType + hexTxdataLen));
		os.write(txData.getBytes());
		os.write(CHexConver.hexStringToBytes(hexaidLen));
		os.write(aidList.getBytes());

		String ackStr = readAck();
		if (!checkIcResult(ackStr)) {
			return ackStr;
		}
		byte[] arqcLen = new byte[2];
		message.read(arqcLen, is, 0, 2);

		int arqclen = CHexConver.byteArray2int(arqcLen);

		byte[] arqc = new byte[arqclen];
		message.read(arqc, is, 0, arqclen);

		return ResultUtil.addSuccess(CHexConver.byte2HexStr(arqc));
	}

	/**
	 * 将外部IC银行信息写到IC芯片上
	 * 
	 * @param readType
	 * @param txData
	 * @param arpc
	 * @return
	 * @throws IOException
	 */
	public String writeIcCard(int readType, String txData, String arpc) throws IOException {
		Log4jUtil.debug(this.getClass(), "DrvICCard->writeIcCardtxData=" + txData);
		Log4jUtil.debug(this.getClass(), "DrvICCard->writeIcCard=" + arpc);
		// Sends the transaction data and the ARPC, each behind a two-byte length; unlike the read
		// calls, only ack 0x30 is accepted here.
		String way = "7E2593FFFFFF";
		String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));
		int arpcLen = arpc.length();
		String hexArpcLen = CHexConver.byte2HexStr(CHexConver.int2bytes(arpcLen, 2));

		int txDataLen = txData.length();
		String hexTxdataLen = CHexConver.byte2HexStr(CHexConver.int2bytes(txDataLen, 2));

		os.write(CHexConver.hexStringToBytes(way + hexReadType + hexTxdataLen));
		os.write(txData.getBytes());
		os.write(CHexConver.hexStringToBytes(hexArpcLen));
		os.write(arpc.getBytes());
		String ackStr = readAck();

		if (!"30".equals(ackStr)) {
			return "写卡失败";
		}

		// Two blocks follow, each with a length prefix, read in order into the reused len buffer:
		// first the TC, then the ARPC execution result. Both are returned as hex joined by ";".
		byte[] len = new byte[2];
		message.read(len, is, 0, 2);
		int ilen = CHexConver.byteArray2int(len);

		byte[] tc = new byte[ilen];
		message.read(tc, is, 0, ilen);

		message.read(len, is, 0, 2);
		ilen = CHexConver.byteArray2int(len);
		byte[] arpcExeResult = new byte[ilen];
		message.read(arpcExeResult, is, 0, ilen);
		return ResultUtil.addSuccess(CHexConver.byte2HexStr(tc) + ";" + CHexConver.byte2HexStr(arpcExeResult));
	}

	/**
	 * 获取交易详情
	 * 
	 * @param readType
	 * @param aidList
	 * @return
	 * @throws IOException
	 */
	public String getDetail(int readType, String aidList) throws IOException {
		// Sends the read type and the AID, then reads one block of transaction detail with a
		// length prefix and returns it as hex; any ack other than 0x30 returns Chinese text
		// meaning read failed.
		String way = "7E2594FFFFFF";
		String hexReadType = CHexConver.byte2HexStr(CHexConver.int2bytes(readType, 1));
		int aidListLen = aidList.length();
		String hexaidLen = CHexConver.byte2HexStr(CHexConver.int2bytes(aidListLen, 2));
		os.write(CHexConver.hexStringToBytes(way + hexReadType + hexaidLen));
		os.write(aidList.getBytes());
		String ackStr = readAck();

		if (!"30".equals(ackStr)) {
			return "读卡失败";
		}

		byte[] len = new byte[2];
		message.read(len, is, 0, 2);
		int ilen = CHexConver.byteArray2int(len);

		byte[] detail = new byte[ilen];
		message.read(detail, is, 0, ilen);
		return ResultUtil.addSuccess(CHexConver.byte2HexStr(detail));
	}

	/**
	 * Reads one reply byte and returns its hex form, which callers compare with strings such as
	 * "30".
	 */
	private String readAck() throws IOException {
		byte[] ack = new byte[1];
		message.read(ack, is, 0, 1);
		return CHexConver.byte2HexStr(ack);
	}

	/**
	 * Sets the accepted acks for the chip read and the ARQC call; setOutTime, writeIcCard and
	 * getDetail test for "30" only.
	 */
	private boolean checkIcResult(String ack) {
		if ("30".equals(ack) || "02".equals(ack) || "03".equals(ack)) {
			return true;
		} else {
			return false;
		}
	}

}
