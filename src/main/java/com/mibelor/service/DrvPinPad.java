/*
 * Drives an encrypting PIN pad through a pair of byte streams, taken either from an FT_Device
 * adapter or from a Bluetooth socket. Every command except setOutTime is built as a hex string: a
 * fixed header, then a payload wrapped by MessageUtils.packetEncryMessage. It is turned into
 * bytes, written to os, and the reply is read from is and parsed by MessageUtils. The PIN methods
 * run their steps in a fixed order: minimum length, maximum length, optional work-key activation,
 * input, then clear. They stop at the first failed step and return "code;message" strings.
 * Keypress reads wait on the static isInputPwd flags, which getInputPwd clears.
 */
package com.mibelor.service;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MessageUtils;
import com.mibelor.util.ResultUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DrvPinPad {

	private final String LogTag = "Epinpad";
	/**
	 * Both streams are set once by a constructor and shared by every command. Any command that
	 * sends and reads back depends on no other exchange running on them at the same time.
	 */
	private OutputStream os = null;
	private InputStream is = null;
	MessageUtils message = new MessageUtils();
	/**
	 * Static, so the flag is shared by all instances. readEPinpad and readPinpad set it before
	 * waiting, and getInputPwd clears it to end the wait.
	 */
	public static volatile boolean isInputPwd = false;
	/**
	 * Works the same way as isInputPwd, but for the second-entry reads readEPinpadAgain and
	 * readPinpadAgain.
	 */
	public static volatile boolean isInputPwd2 = false;
	public DrvPinPad(FT_Device ft_Device)
	{
		os = new OsAdapter(ft_Device);
		is = new IsAdapter(ft_Device);
	}
	
	/**
	 * Throws IOException if the Bluetooth socket's streams cannot be opened, so no half-built
	 * instance is returned.
	 */
	public DrvPinPad(BluetoothChatService mChatService) throws IOException
	{
		os = mChatService.getBsocket().getOutputStream();
		is = mChatService.getBsocket().getInputStream();
	}
	
	/**
	 * 获取密码
	 * @param putLen 密码输入位数
	 * @return
	 * @throws IOException
	 */
	public String getPin(int putLen) throws IOException
	{
		// Starts empty and is overwritten by the first failing step or by the read. A device error
		// is never returned as an empty string.
		String result = "";
		boolean flag = true;
		flag = setEPinpadMinPassword(os,is,putLen);
		if(!flag){
			result = "-9999;设置键盘最小输入失败，请确认设备及密码键盘连接!";
		}
		if(flag){
			flag = setEPinpadMaxPassword(os,is,putLen);
			if(!flag){
				result = "-9999;设置键盘最大输入失败，请确认设备及密码键盘连接!";
			}
		}
		if(flag){
			result = readPinpad(os,is);
			// A well-formed reply comes back from readPinpad with a "success" prefix. Any other
			// raw status is mapped: "000066" to -1201 (user cancelled), "00001B" to -1206
			// (timeout), and everything else to -1205 (key input error).
			if(!result.startsWith("success")){
				if("000066".equals(result)){
					result = "-1201;用户取消输入";
				}else if("00001B".equals(result)){
					result = "-1206;密码输入超时";
				}else{
					result = "-1205;获取按键输入错误";
				}
			}
			// The pad is cleared after a read whether it succeeded or not. Whatever the clear
			// returns, the result string does not change.
			flag = clsEPinpad(os,is);
		}
		return result;
	}
	
	/**
	 * 获取两遍密码
	 * @param putLen 密码输入位数
	 * @return
	 * @throws IOException 
	 */
	public String getPinDouble(int putLen) throws IOException
	{
		String result = "";
		boolean flag = true;
		flag = setEPinpadMinPassword(os,is,putLen);
		if(!flag){
			result = "-9999;设置键盘最小输入失败，请确认设备及密码键盘连接!";
		}
		if(flag){
			flag = setEPinpadMaxPassword(os,is,putLen);
			if(!flag){
				result = "-9999;设置键盘最大输入失败，请确认设备及密码键盘连接!";
			}
		}
		if(flag){
			result = readPinpad(os,is);
			if(!result.startsWith("success")){
				
				if("000066".equals(result)){
					result = "-1201;用户取消输入";
				}else if("00001B".equals(result)){
					result = "-1206;密码输入超时";
				}else{
					result = "-1205;获取按键输入错误";
				}
				
			}else{
				
				// The second entry runs only after the first one succeeded. It goes to
				// readPinpadAgain, which sends a different payload and waits on isInputPwd2.
				String result2 = readPinpadAgain(os,is);
				
				if(!result2.startsWith("success")){
					
					if("000066".equals(result2)){
						result = "-1201;用户取消输入";
					}else if("00001B".equals(result2)){
						result = "-1206;密码输入超时";
					}else{
						result = "-1205;获取按键输入错误";
					}
					
				}else{
					
					// The whole strings are compared, "success" prefix included. Equal entries
					// return the second one (the same text), and a mismatch gives -1202.
					if(result2.equals(result)){
						result = result2;
					}else{
						result = "-1202;密码输入不一致";
					}
					
				}
				
			}
			flag = clsEPinpad(os,is);
		}
		return result;
	}
	
	/**
	 * 获取加密密码块
	 * @param keyname
	 * @param cryptdata 卡号
	 * @param cipherTpye 加密类型
	 * @param putLen 密码输入位数
	 * @param workKeyCode 工作密钥索引
	 * @return
	 * @throws IOException
	 */
	public String getPinBlock(String keyname,String cryptdata,int cipherTpye,int putLen,int workKeyCode) throws IOException
	{
		String result = "";
		boolean flag = true;
		flag = setEPinpadMinPassword(os,is,putLen);
		if(!flag){
			result = "-9999;设置键盘最小输入失败，请确认设备及密码键盘连接!";
		}
		if(flag){
			flag = setEPinpadMaxPassword(os,is,putLen);
			if(!flag){
				result = "-9999;设置键盘最大输入失败，请确认设备及密码键盘连接!";
			}
		}
		if(flag){
			// The work key is activated only for encrypted reads, after both length settings and
			// before readEPinpad. If activation fails, the read never happens.
			flag = actEPinpadWorkKey(os,is,workKeyCode);
			if(!flag){
				result = "-9999;激活密码键盘失败，请确认设备及密码键盘连接!";
			}
		}
		if(flag){
			result = readEPinpad(os,is,cryptdata,cipherTpye);
			if(!result.startsWith("success")){
				
				if("000066".equals(result)){
					result = "-1201;用户取消输入";
				}else if("00001B".equals(result)){
					result = "-1206;密码输入超时";
				}else{
					result = "-1205;获取按键输入错误";
				}
					
			}
			flag = clsEPinpad(os,is);
		}
		return result;
	}
	
	public String getPinBlockDouble(String cryptdata,int cipherTpye,int putLen,int workKeyCode) throws IOException
	{
		String result = "";
		boolean flag = true;
		flag = setEPinpadMinPassword(os,is,putLen);
		if(!flag){
			result = "-9999;设置键盘最小输入失败，请确认设备及密码键盘连接!";
		}
		if(flag){
			flag = setEPinpadMaxPassword(os,is,putLen);
			if(!flag){
				result = "-9999;设置键盘最大输入失败，请确认设备及密码键盘连接!";
			}
		}
		if(flag){
			flag = actEPinpadWorkKey(os,is,workKeyCode);
			if(!flag){
				result = "-9999;激活密码键盘失败，请确认设备及密码键盘连接!";
			}
		}
		if(flag){
			result = readEPinpad(os,is,cryptdata,cipherTpye);
			if(!result.startsWith("success")){
				
				if("000066".equals(result)){
					result = "-1201;用户取消输入";
				}else if("00001B".equals(result)){
					result = "-1206;密码输入超时";
				}else{
					result = "-1205;获取按键输入错误";
				}
					
			}else{
				
				// The second encrypted entry uses the instance streams directly and the same card
				// number and cipher type as the first. Because of that, matching inputs should
				// give equal PIN blocks.
				String result2 = readEPinpadAgain(cryptdata,cipherTpye);
				
				if(!result2.startsWith("success")){
					
					if("000066".equals(result2)){
						result = "-1201;用户取消输入";
					}else if("00001B".equals(result2)){
						result = "-1206;密码输入超时";
					}else{
						result = "-1205;获取按键输入错误";
					}
					
				}else{
					
					if(result2.equals(result)){
						result = result2;
					}else{
						result = "-1202;密码输入不一致";
					}
					
				}
				
			}
			flag = clsEPinpad(os,is);
		}
		return result;
	}
	
	
	//设置输入超时时间
	public boolean setOutTime(int timeout) throws IOException
	{
		String way = "7E250CFFFFFF";
		// The timeout is divided by 100 and split into a high and a low byte. For example, 60000
		// gives 600, so 600/256 = 2 and 600%256 = 88, and the bytes sent are 02 and 58.
		int timeout1 = timeout/100/256;
		int timeout2 = timeout/100%256;
		String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
		String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));
		// This frame is sent raw, with no packetEncryMessage wrapping. The reply is a single byte,
		// and only 0x30 counts as success.
		os.write(CHexConver.hexStringToBytes(way+hexTimeout1+hexTimeout2));
		byte[] ack = new byte[1];
		message.read(ack, is, 0, 1);
		String result = CHexConver.byte2HexStr(ack);
		if(result.equals("30"))
		{
			return true;
		}
		return false;
	}
	
	
	private String readEPinpad(OutputStream os,InputStream is,String cardno,int cipherTpye) throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "";
		// A cipher type of 1 picks one payload prefix, and any other value picks the second. The
		// card-number field comes from getPin98Cardno and is then passed through addHex30.
		if(cipherTpye == 1)
		{
			DATA = "00601B493034"+ CHexConver.addHex30(getPin98Cardno(cardno)) +"0D0A";
		}else{
			DATA = "00601B353034"+ CHexConver.addHex30(getPin98Cardno(cardno)) +"0D0A";
		}
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		isInputPwd = true;
		// Polls every 500 ms on the calling thread. It stops once getInputPwd clears isInputPwd or
		// once BluedeviceManager.isSetInputPwd is false, and only then reads the device response.
		while(isInputPwd&&BluedeviceManager.isSetInputPwd){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String resp = message.getDevEncryResp(is);
		result = message.parseEncryMessage(resp);
		// A good reply is framed "000002" + body + "03". For example, "000002ABCD03" leaves
		// "ABCD", which then goes through removeHex30 and gets the success prefix. Any other
		// reply, such as "000066", is returned raw so that callers can map it.
		if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
			result = CHexConver.removeHex30(result.substring(6,result.length()-2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}
	
	private String readEPinpadAgain(String cardno,int cipherTpye) throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "";
		if(cipherTpye == 1)
		{
			// Differs from readEPinpad only in one payload byte and in waiting on isInputPwd2
			// instead of isInputPwd.
			DATA = "00601B493134"+ CHexConver.addHex30(getPin98Cardno(cardno)) +"0D0A";
		}else{
			DATA = "00601B353134"+ CHexConver.addHex30(getPin98Cardno(cardno)) +"0D0A";
		}
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		isInputPwd2 = true;
		while(isInputPwd2&&BluedeviceManager.isSetInputPwd){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String resp = message.getDevEncryResp(is);
		result = message.parseEncryMessage(resp);
		if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
			result = CHexConver.removeHex30(result.substring(6,result.length()-2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}
	
	private String readPinpad(OutputStream os,InputStream is) throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		// The payload for a plain (unencrypted) PIN read carries no card number. readPinpadAgain
		// differs only in its last payload byte before "0D0A".
		String DATA = "00601B00300D0A";
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		isInputPwd = true;
		while(isInputPwd&&BluedeviceManager.isSetInputPwd){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String resp = message.getDevEncryResp(is);
		result = message.parseEncryMessage(resp);
		if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
			String pwd = CHexConver.removeHex30(result.substring(6,result.length()-2));
			result = ResultUtil.addSuccess(pwd);
		}
		return result;
	}
	
	private String readPinpadAgain(OutputStream os,InputStream is) throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		String DATA = "00601B00310D0A";
		msg += message.packetEncryMessage(DATA);
		os.write(CHexConver.hexStringToBytes(msg));
		isInputPwd2 = true;
		while(isInputPwd2&&BluedeviceManager.isSetInputPwd){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String resp = message.getDevEncryResp(is);
		result = message.parseEncryMessage(resp);
		if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
			result = CHexConver.removeHex30(result.substring(6,result.length()-2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}
		
	public int getInputPwd() throws IOException
	{
		// Reads a two-byte status. "001B" (timeout) and "0066" (cancel) end both waits and return
		// 0 without reading a length byte.
		byte[] STX = new byte[2];
		byte[] lenBt = new byte[1];
		int len = 0;
		message.read(STX, is, 0, 2);
		String result = CHexConver.byte2HexStr(STX);
		if(result.equals("001B") || result.equals("0066"))
		{
			//超时或取消，结束等待输入
			isInputPwd = false;
			isInputPwd2 = false;
			return 0;
		}
		// "000D" also ends both waits, but unlike timeout or cancel it goes on to read the length
		// byte.
		if(result.equals("000D")){
			//确认键，输入完成
			isInputPwd = false;
			isInputPwd2 = false;
		}
		message.read(lenBt, is, 0, 1);
		String lenStr = CHexConver.byte2HexStr(lenBt);
		// The length byte's hex text is parsed as a decimal number. For example, byte 0x05 gives
		// "05", which gives 5.
		len = Integer.parseInt(lenStr);
		return len;
	}
	
		
	//获取公钥
	public String getPublicKey(int type) throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		String typeStr = "";
		// A type of 1 selects "00", and every other value selects "01".
		if(type==1){
			typeStr = "00";
		}else{
			typeStr = "01";
		}
		String DATA = "00601B32"+typeStr+"0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os,is,msg);
		if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
			result = CHexConver.removeHex30(result.substring(6,result.length()-2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}
	
	//获取序列号
	public String getSerialNo() throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		
		String DATA = "00601B310D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os,is,msg);
		if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
			result = CHexConver.removeHex30(result.substring(6,result.length()-2));
			result = ResultUtil.addSuccess(result);
		}
		return result;
	}
	
	//设置输入最小位数
		private boolean setEPinpadMinPassword(OutputStream os,InputStream is,int minLen) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			// Clamped to the range 0 to 6 so that "303"+minLen adds exactly one digit. For
			// example, 4 gives "3034", and 9 is clamped to 6 and gives "3036".
			if(minLen>6){
				minLen = 6;
			}
			if(minLen<0){
				minLen = 0;
			}
			String DATA = "00601B4E303"+minLen+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			// Only the exact acknowledgment "0000AA" counts as success. Null or any other reply
			// gives false.
			if("0000AA".equals(result)){
				return true;
			}
			return false;
		}
	
		//设置输入最大位数
		private boolean setEPinpadMaxPassword(OutputStream os,InputStream is,int maxLen) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			// Uses the same 0 to 6 clamp as the minimum. Callers pass the same putLen to both, so
			// the pad accepts exactly that many digits.
			if(maxLen>6){
				maxLen = 6;
			}
			if(maxLen<0){
				maxLen = 0;
			}
			String DATA = "00601B4F303"+maxLen+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			if("0000AA".equals(result)){
				return true;
			}
			return false;
		}
		
		//设置主密钥
		public String setMainKey(String primaryKey,int code,int cipherTpye) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			String type = "";
			String mainKey=primaryKey;
			// A cipher type other than 1 or 2 leaves type empty and the key unreordered.
			if(cipherTpye == 1){
				type ="00";
			}else if(cipherTpye == 2){
				type ="01";
				mainKey = reorderMainKey(primaryKey);
			}
			// Catches an empty input key and also a type-2 key shorter than 192 characters, which
			// reorderMainKey turns into "". Either way, nothing is sent to the device.
			if("".equals(mainKey))
			{
				return "主秘钥数据格式错误";
			}
			// code must be a single digit for "303"+code to stay one byte. Only cipherTpye 2
			// reorders the key via reorderMainKey.
			String DATA = "00601B33"+type+"303"+code+CHexConver.addHex30(mainKey)+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			// Unlike the other readers, this one checks only the "000002" prefix and not the
			// trailing "03". The last two characters are still removed.
			if(result!=null&&result.startsWith("000002")){
				result = CHexConver.removeHex30(result.substring(6,result.length()-2));
				result = ResultUtil.addSuccess(result);
			}
			return result;
		}
		
		public String loadWorkKey(String workkey,int mainKeyCode,int code,int cipherTpye) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			String cmd = "";
			String encryptData = "";
			// Type 1 uses a 16-character zero block and type 2 a 32-character one. Any other type
			// leaves both cmd and the block empty.
			if(cipherTpye == 1){
				cmd = "1B53";
				encryptData = "0000000000000000";
			}else if(cipherTpye == 2){
				cmd = "1B34";
				encryptData = "00000000000000000000000000000000";
			}
			// Adding "0" in front makes a single-digit index two characters wide. For example, 3
			// gives "03", while 12 would give "012".
			String mainKeyCodeStr = "0"+mainKeyCode;
			String codeStr = "0"+code;
			String DATA = "0060"+cmd+CHexConver.addHex30(mainKeyCodeStr+codeStr+workkey)+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			// Once the pad acknowledges, the new work key is activated and the zero block is
			// encrypted with it. That encrypted value, with the success prefix added, is what this
			// method returns. A non-acknowledgment reply is returned unchanged.
			if("0000AA".equals(result)){
				boolean act = actEPinpadWorkKey(os,is,code);
				if(act){
					result = desEPinpad(os,is,encryptData,cipherTpye);
					result = ResultUtil.addSuccess(result);
				}else{
					result = "激活失败";
				}
			}
			return result;
		}
		
		//RSA加密方法
		public String desRsa(String data) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			String cmd = "";
			// The data is shaped by CHexConver.generateValue with length 256, side "left" and fill
			// "F" before framing. The raw parsed reply is returned without being unwrapped.
			String encryptData = CHexConver.generateValue(data, 256, "left", "F");
			cmd = "1B30";
			String DATA = "0060"+cmd+CHexConver.addHex30(encryptData)+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			return result;
		}
		
		//设置主密钥
		@SuppressWarnings("unused")
		private boolean setEPinpadPrimaryKey(OutputStream os, InputStream is,String primaryKey) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			String DATA = "00601B4D3030"+CHexConver.addHex30(primaryKey)+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			if("0000AA".equals(result)){
				return true;
			}
			return false;
		}
		
		//写入工作密钥
		@SuppressWarnings("unused")
		private boolean setEPinpadWorkKey(OutputStream os, InputStream is,String workkey) throws IOException
		{
			// Keys shorter than 32 characters are rejected before anything is sent, and longer
			// keys are cut to their first 32 characters.
			if(workkey.length()<32)
			{
				return false;
			}
			String msg = "7E2541FFFFFF";
			String result = "";
			workkey = workkey.substring(0,32);
			String DATA = "00601B5330303031"+CHexConver.addHex30(workkey)+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			if("0000AA".equals(result)){
				return true;
			}
			return false;
		}
		
		//写入加密的密钥
		@SuppressWarnings("unused")
		private boolean setEPinpadWorkKey2(OutputStream os, InputStream is,String primarykey) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			String DATA = "00601B4B30303030"+CHexConver.addHex30(primarykey)+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			if("0000AA".equals(result)){
				return true;
			}
			return false;
		}
		
		//激活密码键盘
		private boolean actEPinpadWorkKey(OutputStream os, InputStream is,int workKeyCode) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			// workKeyCode is inserted twice, each time after "303", so it has to be a single digit
			// to keep each field one byte wide. For example, 1 gives "41" "3031" "3031" "3032".
			String DATA = "00601B41303"+workKeyCode+"303"+workKeyCode+"30320D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			if("0000AA".equals(result)){
				return true;
			}
			return false;
		}
	
	//加密数据
	private String desEPinpad(OutputStream os, InputStream is,String pinblock,int cipherTpye) throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		String cmd = "";
		if(cipherTpye == 1)
		{
			cmd = "1B48";
		}else{
			cmd = "1B36";
		}
		// pinblock is inserted exactly as given, without addHex30. The unwrapped result has no
		// success prefix, because loadWorkKey adds that itself.
		String DATA = "0060"+cmd+pinblock+"0D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os,is,msg);
		if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
			result = CHexConver.removeHex30(result.substring(6,result.length()-2));
		}
		return result;
	}
	
	//解密数据
		@SuppressWarnings("unused")
		private String undesEPinpad(OutputStream os, InputStream is,String data) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			String DATA = "00601B4A"+CHexConver.addHex30(data)+"0D0A";
			msg += message.packetEncryMessage(DATA);
			result = message.sendEncryMsgReData(os,is,msg);
			if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
				result = CHexConver.removeHex30(result.substring(6,result.length()-2));
			}
			return result;
		}
	
	//清空输入
	public boolean clear() throws IOException
	{
		String result = "";
		String msg = "7E2541FFFFFF";
		String DATA = "00601B520D01";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os,is,msg);
		if("0000AA".equals(result)){
			return true;
		}
		return false;
		
	}
	
	//清空输入
	private boolean clsEPinpad(OutputStream os, InputStream is) throws IOException
	{
		String msg = "7E2541FFFFFF";
		String result = "";
		// Sent at the end of every PIN method once the length settings have succeeded. Returns
		// true only on "0000AA".
		String DATA = "00601B430D0A";
		msg += message.packetEncryMessage(DATA);
		result = message.sendEncryMsgReData(os,is,msg);
		if("0000AA".equals(result)){
			return true;
		}
		return false;
	}
	
		//读取密码键盘加密数据
		@SuppressWarnings("unused")
		private String readEPinpad(OutputStream os, InputStream is,String cardno) throws IOException
		{
			String msg = "7E2541FFFFFF";
			String result = "";
			String DATA = "00601B493034"+ CHexConver.addHex30(getPin98Cardno(cardno)) +"0D0A";
			msg += message.packetEncryMessage(DATA);
			// This overload sends and reads in one call through sendEncryMsgReData, without
			// waiting on the input flags, and returns the body without a success prefix.
			result = message.sendEncryMsgReData(os,is,msg);
			if(result!=null&&result.startsWith("000002")&&result.endsWith("03")){
				result = CHexConver.removeHex30(result.substring(6,result.length()-2));
			}
			return result;
		}
		
		/*
		 * 获取pin98Cardno值
		 */
		private String getPin98Cardno(String cardno)
		{
			// A null or empty card number gives twelve '0' characters.
			if(cardno == null || cardno.equals(""))
			{
				return "000000000000";
			}
			String result = "";	
			int len = 12;
			String cover = "0";
			
			if(cardno.length()<len){
				result = cardno.substring(0,cardno.length());
			}else if(cardno.length()>len){
				// For a longer number, takes the 12 characters just before the last one. For
				// example, "1234567890123456" gives substring(3,15) = "456789012345".
				result = cardno.substring(cardno.length()-1-len,cardno.length()-1);
			}else{
				result = cardno;
			}
			
			// Shorter numbers are padded with '0' on the right up to 12 characters. For example,
			// "12345" becomes "123450000000".
			if(result.length()<len){
				for(int i = 0;i<len-cardno.length();i++){
					result +=cover;
				}
			}
			return result;
		}

		//重排主密钥数据：C1(前128位) + C3(后64位) + C2(中间部分)
		public String reorderMainKey(String mainKey)
		{
			// For a length of 256, C1 is characters 0 to 127, C2 is 128 to 191 and C3 is 192 to
			// 255. At exactly 192, C2 is empty and the output equals the input.
			int length = mainKey.length();
			if(length<192){
				return "";
			}
			String C1 = mainKey.substring(0, 128);
			String C3 = mainKey.substring(length-64,length);
			String C2 = mainKey.substring(0, length-64).substring(128);
			return C1+C3+C2;
		}
	
}
