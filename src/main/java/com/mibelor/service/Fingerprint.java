/*
 * Drives a fingerprint module over a USB or Bluetooth stream pair. Each command is framed with a
 * fixed prefix, header, frame type and XOR checksum, written, and the reply is read field by
 * field. getResult joins the reply fields into a semicolon-separated string, and parseResult maps
 * that to a "code;message" result, using getAckInfo for nonzero ack codes. An info reply also
 * stores the image width and height in fields. The timeout command uses its own short frame and a
 * one-byte acknowledgement.
 */
package com.mibelor.service;

import android.util.Log;

import com.ftdi.j2xx.FT_Device;
import com.mibelor.ftdi.IsAdapter;
import com.mibelor.ftdi.OsAdapter;
import com.mibelor.util.CHexConver;
import com.mibelor.util.ResultUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Fingerprint {
	
	/**
	 * Ack codes reported by the module; getAckInfo turns each one into a result string.
	 */
	private static final int TCR_SUCC=0x00; //成功执行
	private static final int TCR_FAIL =0x01; //指纹读取失败
	private static final int TCR_ERRO =0x02; //校验错误
	private static final int TCR_TMOT =0x03; //采集 指纹超时
	private static final int TCR_NODV =0x04; //连接光电头失败
	private static final int TCR_FLSH =0x05; //Flash 操作失败
	private static final int TCR_NOFP =0x06; //手指没有放置
	private static final int TCR_NOSM =0x07;
	private static final int TCR_NOMT =0x08; //指纹匹配错误
	private static final int TCR_EPLB =0x09; //空指纹库
	private static final int TCR_TOLV =0x0A; //提起手指
	private static final int TCR_NMEM =0x0B;
	private static final int TCR_NSUP =0x0C; //不支持此命令
	private static final int TCR_LESS =0x0D; //放置时间太短
	private static final int TCR_CNCL =0x0E; //取消操作
	
	private static final int LSE_PARA_ERR =0x10; //参数错误 [16]
	private static final int LSE_LEN_ERR =0x11; //帧长度错误
	private static final int LSE_FMT_ERR =0x12; //帧类型错误
	private static final int LSE_TOO_LEN =0x13; //帧长度过长
	private static final int TCR_BUSY =0xff; //[255]

	
	private final String ORD_SPEC = "00";
	private final String ORD_INFO = "61";
	private final String ORD_BAUD = "62";
	private final String ORD_REGI = "63";
	private final String ORD_VERI = "64";
	private final String ORD_FLSR = "65";
	private final String ORD_FLSW = "66";
	private final String ORD_DITO = "67";
	private final String ORD_LINK = "68";
	private final String ORD_STEP = "69";
	private final String ORD_HINT = "6A";
	private final String ORD_SCFG = "71";
	private final String ORD_LOAD = "72";
	private final String ORD_CTRL = "74";
	private final String ORD_RSTX = "75";
	private final String ORD_CBRT = "76";
	
	private  String way = "7e2546ffffff0a";
	private  String HDR = "7E";
	private  String FTM = "53";
	
	/**
	 * Set only when parseResult handles an info reply; each is a reply byte doubled.
	 */
	private int fpr_width,fpr_height;
	
	private OutputStream os = null;
	private InputStream is = null;
	
	public Fingerprint(FT_Device ft_Device) {
		os = new OsAdapter(ft_Device);
		is = new IsAdapter(ft_Device);
	}
	
	/**
	 * Any IOException from getting the socket streams propagates to the caller.
	 */
	public Fingerprint(BluetoothChatService mChatService) throws IOException {
		os = mChatService.getBsocket().getOutputStream();
		is = mChatService.getBsocket().getInputStream();
	}
	
	/**
	 * 封装命令
	 */
	private String getWholeCmd(String cmd) {
		
		// The checksum is an XOR over the frame type and command hex. It is appended to the
		// command, and both then pass through addHex30, while getResult applies removeHex30 to the
		// reply fields.
		String CHK = CHexConver.hexStrXOR(FTM + cmd);
		String wholeCmd = way + HDR + FTM
				+ CHexConver.addHex30(cmd + CHK);
		return wholeCmd;
	}
	
	public String getInfo() throws IOException {
		// regist and fingerPrinter differ from this method only in this command string; they share
		// the same framing, reading and parsing.
		String cmd = "610000000100";
		String wholeCmd = getWholeCmd(cmd);
		//发送
		os.write(CHexConver.hexStringToBytes(wholeCmd));
		
		//接收
		String result = getResult(is);
		//解析
		return parseResult(result);
	}
	
	public String regist() throws IOException {
		String  cmd = "630000000100";
		String wholeCmd = getWholeCmd(cmd);
		//发送
		os.write(CHexConver.hexStringToBytes(wholeCmd));
		//接收
		String result = getResult(is);
		//解析
		return parseResult(result);
	}
	public String fingerPrinter() throws IOException{
		Log.d("fingerTest","start");
		String cmd = "640000000102";
		String wholeCmd = getWholeCmd(cmd);
		Log.d("fingerTest",wholeCmd);
		//发送
		os.write(CHexConver.hexStringToBytes(wholeCmd));
		//接收
		String result = getResult(is);
		Log.d("fingerTest", result);
		//解析
		return parseResult(result);
		
	}
	
	public boolean setOutTime(int  timeout) throws IOException{
		String way = "7E250CFFFFFF";
		// The value is divided by 100 and split into a high and a low byte: 30000 gives 300, sent
		// as 01 and 2C.
		int timeout1 = timeout/100/256;
		int timeout2 = timeout/100%256;
		String hexTimeout1 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout1, 1));
		String hexTimeout2 = CHexConver.byte2HexStr(CHexConver.int2bytes(timeout2, 1));
		os.write(CHexConver.hexStringToBytes(way+hexTimeout1+hexTimeout2));
		
		byte[] ack = new byte[1];
		read(ack, is, 0, 1);
		String result = CHexConver.byte2HexStr(ack);
		// Only an acknowledgement byte of 30 counts as accepted.
		if (result.equals("30")) {
			return true;
		}else {
			return false;
		}
	}

	private String getResult(InputStream is) throws IOException {

		byte[] hdr = new byte[1];
		read(hdr, is, 0, 1);
		String HDR = CHexConver.byte2HexStr(hdr);
		// A lone 1B or 1C byte in place of a frame header is returned as is, and parseResult
		// reports it as a timeout or a cancel.
		if ("1B".equals(HDR) || "1C".equals(HDR)) {
			return HDR;
		}

		byte[] fmt = new byte[1];
		read(fmt, is, 0, 1);

		byte[] cmd = new byte[2];
		read(cmd, is, 0, 2);

		byte[] ack = new byte[2];
		read(ack, is, 0, 2);

		byte[] len = new byte[8];
		read(len, is, 0, 8);
		String lenStr = CHexConver.removeHex30(CHexConver.byte2HexStr(len));
		int length = CHexConver.hexStr2Int(lenStr);
		// The bound keeps length*2 from overflowing. A zero, negative or too large length gives an
		// empty string, which parseResult reports as a bad data length.
		if (length <= 0 || length > Integer.MAX_VALUE / 2) {
			return "";
		}

		// The data field holds two bytes per counted unit, so a length of 4 reads 8 bytes before
		// the two checksum bytes.
		byte[] data = new byte[length * 2];
		read(data, is, 0, length * 2);

		byte[] chk = new byte[2];
		read(chk, is, 0, 2);

		String FMT = CHexConver.byte2HexStr(fmt);
		String CMD = byte2hexStr_30(cmd);
		String ACK = byte2hexStr_30(ack);
		String LEN = byte2hexStr_30(len);
		String DATA = byte2hexStr_30(data);
		String CHK = byte2hexStr_30(chk);

		// Fields are joined in wire order, so parseResult finds the command at index 2, the ack at
		// 3, the length at 4 and the data at 5.
		return HDR + ";" + FMT + ";" + CMD + ";" + ACK + ";" + LEN + ";"
				+ DATA + ";" + CHK ;
	}

	private String parseResult(String result) {
		if ("".equals(result)) {
			return "-9999;读取指纹数据长度有问题";
		}
		String[] results = result.split(";");
		if ("1B".equals(results[0])) {
			return "-9999;读取超时";
		}
		if ("1C".equals(results[0])) {
			return "-9999;取消操作";
		}
		String CMD = results[2];
		String ACK = results[3];
		String LEN = results[4];
		String DATA = results[5];

		byte[] cmd = CHexConver.hexStringToBytes(CMD);
		byte[] ack = CHexConver.hexStringToBytes(ACK);
		byte[] len = CHexConver.hexStringToBytes(LEN);
		byte[] data = CHexConver.hexStringToBytes(DATA);

		if (ack[0] != 0) {
			// Masking with 0xFF turns a signed byte such as -1 into 255, so it can match TCR_BUSY.
			return getAckInfo(ack[0] & 0xFF);
		}

		if (ORD_INFO.equals(CMD)) {
			// Image size comes from the third and fourth data bytes, doubled: a byte of 0x40 gives
			// 128.
			fpr_width = (data[2] & 0xFF) * 2;
			fpr_height = (data[3] & 0xFF) * 2;
			Log.d("finger", "图像宽高"+fpr_width+"*"+fpr_height);
			return ResultUtil.addSuccess(null);
		}
		
		if(ORD_REGI.equals(CMD)){
			return ResultUtil.addSuccess(DATA);
		}
		
		if(ORD_VERI.equals(CMD)){
			// The first data byte gives a count n. The first 2+n bytes (4+2n hex characters) are
			// skipped and the rest is returned; for example, n=3 skips 10 hex characters.
			String hexUsrLen = DATA.substring(0, 2);
			int usrLen = CHexConver.hexStr2Int(hexUsrLen);
			String nMutString = DATA.substring((2+usrLen)*2, DATA.length());
			return ResultUtil.addSuccess(nMutString);
			
		}

		// Commands other than info, register and verify get a success result without data.
		return ResultUtil.addSuccess(null);

	}

	private String getAckInfo(int ack) {
		switch (ack) {
		case LSE_PARA_ERR:
			return "-9999;参数无效";
		case LSE_LEN_ERR:
			return "-9999;帧长度域错误";
		case LSE_FMT_ERR:
			return "-9999;帧类型域错误";
		case LSE_TOO_LEN:
			return "-9999;帧超长";
		case TCR_BUSY:
			return "-9999;真的忙啊 ";
		case TCR_SUCC:
			return "成功操作";
		case TCR_FAIL:
			return "-1302;指纹读取失败";
		case TCR_ERRO:
			return "-9999;校验错误";
		case TCR_TMOT:
			return "-9999;采集指纹超时";
		case TCR_NODV:
			return "-9999;未连光头";
		case TCR_FLSH:
			return "-9999;写闪存错";
		case TCR_NOFP:
			return "-9999;未放置手指 ";
		case TCR_NOSM:
			return "-9999;值不相关";
		case TCR_NOMT:
			return "-9999;值不匹配";
		case TCR_EPLB:
			return "-9999;库链为空";
		case TCR_TOLV:
			return "-9999;请抬起手";
		case TCR_NMEM:
			return "-9999;内存不足";
		case TCR_NSUP:
			return "-9999;不支持令";
		case TCR_LESS:
			return "-1301;放置时间过短";
		case TCR_CNCL:
			return "-9999;取消操作";
		default:
			return "-9999;未知错误";
		}
	}

	/**
	 * Converts bytes to hex, then passes the result through removeHex30, as done for the length
	 * field.
	 */
	private String byte2hexStr_30(byte[] b) {
		return CHexConver.removeHex30(CHexConver.byte2HexStr(b));
	}
	
	private byte[] readFingerPrint(OutputStream os,InputStream is) throws IOException{
		
		
		return null;
	}
	
	public  byte[]  PSUpImage() throws IOException{
		return readFingerPrint(os,is);
	}
	
	
	/**
	 * Repeats partial reads until exactly len bytes are stored from buf[start], then returns len.
	 * If the stream ends first, it returns -1 and leaves a partly filled buffer.
	 */
	private int read(byte[] buf, InputStream is, int start, int len)
			throws IOException {
		int readLen = 0;
		int readLencer = 0;
		int _start = start;
		while (true) {
			readLencer = is.read(buf, _start, len - readLen);
			if (readLencer == -1)
				return -1;
			readLen += readLencer;
			if (readLen == len)
				return readLen;
			_start = start + readLen;
		}
	}

}
