package com.ralrenex.bankcomm.peripheral;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;

import com.bankcomm.peripheral.BankCardInfoBean;
import com.bankcomm.peripheral.EmvOptions;
import com.bankcomm.peripheral.IdentityInfoBean;
import com.bankcomm.peripheral.PeripheralCallback;
import com.bankcomm.peripheral.PeripheralInterface;
import com.ftdi.j2xx.D2xxManager;
import com.mibelor.bean.ICCardInfo;
import com.mibelor.bean.IDCardBean;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.ftdi.FtdiUsbToCom;
import com.mibelor.service.BluedeviceManager;
import com.mibelor.service.BluetootnPrinter;
import com.mibelor.service.DrvPinPad;
import com.mibelor.util.CHexConver;
import com.mibelor.util.MyJSONObject;
import com.mibelor.util.ResultUtil;
import com.teso.fingerprint.finger;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Implementation of the bank peripheral interface
 *
 */
public class GeitPeripheral implements PeripheralInterface {
	
	
	public GeitPeripheral(){
		 manager = BluedeviceManager.getInstance();
	}
	
	
	/**
	 * Context
	 */
	private Context context;
	
	/**
	 * Setting up the context
	 * @param context
	 */
	public void setContext(Context context){
		this.context = context;
		if (soundPool != null) soundPool.release();
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// speakerId is static and must be set before this call. Otherwise no sound is loaded,
		// soundID1 stays 0, and getFingerCode plays nothing. The pool plays at most one stream at
		// a time.
		if (speakerId != 0) soundID1 = soundPool.load(context, speakerId, 1);
	}
	
	/**
	 * Log
	 */
	String tag = "GeitPeripheral";
	/**
	 * Device interface implementation class
	 */
	BluedeviceManager manager = null;
	/**
	 * Identity card information
	 */
	IdentityInfoBean identityInfoBean = null;
	/**
	 * Bank card information
	 */
	BankCardInfoBean cardInfoBean = null;
	/**
	 * Printing thread
	 */
	private printerDataThread dataThread = null;
	/**
	 * Identity card information
	 */
	volatile IDCardBean idinfo = null;
	/**
	 * Bank card magnetic card information
	 */
	volatile MagCardInfo infoMag = null;
	/**
	 * IC card information information
	 */
	volatile ICCardInfo infoIc = null;
	/**
	 * Sound player
	 */
	private SoundPool soundPool;
	/**
	 * Transaction data sent to the device
	 */
	String txDataval = "";
	/**
	 * Return data
	 */
	volatile String result = "";
	/**
	 * Read card type 
	 */
	int readType = 2;
	/**
	 * FTDI USB-to-serial connection (OTG)
	 */
	private FtdiUsbToCom ftdiUsbToCom;
	/**
	 * Bluetooth printer
	 */
	private BluetootnPrinter bp;
	                                                                                                                 
	int soundID1 = 0;

	public static int speakerId;

	/**
	 * Connect usb for connecting device FTDI type
	 */
	public int usbConnect(){
		int state  = 0;
		// Returns 0 on success and 5 on failure. The manager gets the FTDI link only on success.
		// connectDevice must have created ftdiUsbToCom first.
		if(!ftdiUsbToCom.connect()){
			state = 5;
		}else {
			manager.setFtdiUsbToCom(ftdiUsbToCom);
		}
		return state;
	}

	/**
	 * Detect USB connection for FTDI type device
	 */
	public boolean isUsbOn(){
		boolean result = false;
		try {
			if (ftdiUsbToCom.getDeviceInformation()) {
				result= true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Cancel current operation interface
	 */
	public void cancelOperation() {
		new Thread(new Runnable() {
			public void run() {
				// The cancel reply goes into the shared result field that the blocking methods
				// poll.
				result = manager.cancelCmd();
			}
		}).start();

	}

	/**
	 * Interface:connectDevice
	 * Connect to a Bluetooth device or OTG equipment
	 * @param connectMode 2 is Bluetooth mode, other is OTG mode
	 */
	public int connectDevice(int connectMode) {
		int result = 1;
		if (connectMode == 2) {
			// getMacAddr gives "" when no device is found (result 4) and "1" for result 2. The
			// value goes to setArgs before either check.
			String macAddr = manager.getMacAddr("BOLUTEK");
			manager.setArgs(macAddr);
			if ("".equals(macAddr)) {
				result = 4;
			} else if ("1".equals(macAddr)) {
				result = 2;
			} else {
				result = manager.connBlueTooth();	
			}
		} else {
			// OTG mode always drops the current link first. With no context set it returns 1
			// without trying USB.
			disConnectDevice();
			if(context != null) {
				try {
					ftdiUsbToCom = new FtdiUsbToCom(context);
					if (ftdiUsbToCom != null) {
						if(isUsbOn()){
							result = usbConnect();
						} else {
							result = 1;
						}
					}
					//Set the device operation instance object
					ftdiUsbToCom.setDs(manager);
				} catch (D2xxManager.D2xxException e) {
					e.printStackTrace();
					result = 1;
				}
			}
		}
	    return result;
	}

	/**
	 * Interface:disConnectDevice
	 */
	public void disConnectDevice() {
         manager.disConnect();
	}
	
	/**
	 * Detecting device connection status
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) when the device is connected, callback.onFail(Bundle result) otherwise.
	 * @return  0
	 */
	public int listenDeviceStatus(PeripheralCallback callback) {
		// The callback runs on the calling thread, before this method returns 0.
		boolean isConnDevice = BluedeviceManager.isConnDevice;
		Bundle bundle = new Bundle();
		if (isConnDevice) {
			bundle.putString("data", "设备正常");
			callback.onSuccess(bundle);
		} else {
			bundle.putString("code", "-0000");
			bundle.putString("message", "设备连接断开");
			callback.onFail(bundle);
		}
		return 0;
	}
	
	/**
	 * 
	 * Interface:getCodeName
	 * Get corresponding Bluetooth device name 
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	public void getCodeName(PeripheralCallback callback) {
		String btName = manager.btName;
		Bundle bundle = new Bundle();
		if(!btName.equals("")){
			bundle.putString("data", btName);
			callback.onSuccess(bundle);
		}else{
			// An empty name gives -0901 while connected and -0000 when the link is down.
			if (BluedeviceManager.isConnDevice) {
				bundle.putString("code", "-0901");
				bundle.putString("message", "获取蓝牙名称失败");
			}else{
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}
			callback.onFail(bundle);
		}
	}
	
	/**
	 * Interface:setCodeName
	 * Returns the Bluetooth MAC address of the connected device; the name is not used.
	 * @param codeName-Bluetooth Name
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	public void setCodeName(String codeName, PeripheralCallback callback, int timeOut) {
		// codeName and timeOut are not used; this reports the stored MAC address.
		String macAddr = manager.macAddr;
		Bundle bundle = new Bundle();
		if(!macAddr.equals("")){
			bundle.putString("data", macAddr);
			callback.onSuccess(bundle);
		}else{
			if (BluedeviceManager.isConnDevice) {
				bundle.putString("code", "-0901");
				bundle.putString("message", "获取蓝牙MAC失败");
			}else{
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}
			callback.onFail(bundle);
		}
	}

	/**
	 * Interface:getSerialNo
	 * Terminal device serial number
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	public void getSerialNo(final PeripheralCallback callback, final int timeOut) {
		// result is a shared field, so the worker thread and this method meet only through it. It
		// is cleared first so a reply from an earlier call cannot end the wait at once.
		result = null;
		new Thread(new Runnable() {
			public void run() {
				result = manager.getSerialNo();
			}
		}).start();
		// The caller blocks here, polling every 800 ms, until the worker thread stores a non-empty
		// reply. A null or empty reply keeps it waiting, and timeOut is not used by this loop.
		while (true) {
			if (result != null && !result.equals("")) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String serialNo = "";
		Bundle bundle = new Bundle();
		// Success is detected by "success" anywhere in the reply, and the value is the second ";"
		// field. The serial number is returned with "GG" in front.
		if (result.contains("success")) {
			String[] val = result.split(";");
			serialNo = "GG" + val[1];
			bundle.putString("data", serialNo);
			callback.onSuccess(bundle);
		}else{
			if (result.equals("设备连接断开")) {
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}else{
				bundle.putString("code", "-0701");
				bundle.putString("message", "获取序列号失败");
			}
			callback.onFail(bundle);
		}
	}

	/**
	 * Interface:getPublicKey 
	 * Obtain public key
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 * @param cipherTpye-cipher type
	 */
	public void getPublicKey(final PeripheralCallback callback, final int cipherTpye, final int timeOut) {
		result = null;
		new Thread(new Runnable() {
			public void run() {
				result = manager.getPublicKey(cipherTpye);
			}
		}).start();
		while (true) {
			if (result != null && !result.equals("")) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String publicKey = "";
		Bundle bundle = new Bundle();
		if (result.contains("success")) {
			String[] val = result.split(";");
			publicKey = val[1];
			bundle.putString("data", publicKey);
			callback.onSuccess(bundle);
		}else{
			if (result.equals("设备连接断开")) {
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}else{
				bundle.putString("code", "-1901");
				bundle.putString("message", "公钥获取失败");
			}
			callback.onFail(bundle);
		}
	}

	/**
	 * Interface:loadMainKey
	 * Download the main key
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 * @param content-main key data
	 * @param code：Sequence number of master keys
	 * @param cipherTpye-cipher type
	 */
	public void loadMainKey(final PeripheralCallback callback, final byte[] content,final int code, final int cipherTpye, int timeOut) {
		// Here the field is reset to "" rather than null; the wait loop treats both as no reply
		// yet.
		result = "";
		new Thread(new Runnable() {
			public void run() {
				String hexStr = CHexConver.byte2HexStr(content);
				result = manager.loadMainKey(hexStr, code, cipherTpye);
			}
		}).start();
		while (true) {
			if (result != null && !result.equals("")) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String checkVal = "";
		Bundle bundle = new Bundle();
		if (result.contains("success")) {
			String[] val = result.split(";");
			checkVal = val[1];
			bundle.putString("data", checkVal);
			callback.onSuccess(bundle);
		}else{
			if (result.equals("设备连接断开")) {
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}else{
				bundle.putString("code", "-2001");
				bundle.putString("message", "主密钥下载异常");
			}
			callback.onFail(bundle);
		}
	}
	
	/**
	 * Interface:loadWorkKey
	 * Download work keys
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 * @param content-work key data
	 * @param mainKeyCode-Sequence number of master keys
	 * @param workKeyCode-Working key number
	 * @param cipherTpye-cipher type
	 */
	public void loadWorkKey(final PeripheralCallback callback, final byte[] content,
			final int mainKeyCode, final int workKeyCode, final int cipherTpye , int timeOut) {
		result = null;
		new Thread(new Runnable() {
			public void run() {
				String hexStr = CHexConver.byte2HexStr(content);
				result = manager.loadWorkKey(hexStr, mainKeyCode,workKeyCode, cipherTpye);
			}
		}).start();
		while (true) {
			if (result != null && !result.equals("")) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String checkVal = "";
		Bundle bundle = new Bundle();
		if (result.contains("success")){
			String[] val = result.split(";");
			checkVal = val[1];
			bundle.putString("data", checkVal);
			callback.onSuccess(bundle);
		}else{
			if (result.equals("设备连接断开")) {
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}else{
				bundle.putString("code", "-2101");
				bundle.putString("message", "工作密钥下载异常");
			}
			callback.onFail(bundle);
		}
	}

    /**
	 * Interface:getPinNew 
	 * Get pin code; while input is in progress the masked length is reported through callback.onSuccess with option 1.
	 * @param inPutLength-input pin code length.
	 * @param inPutTime-Types of input prompts  1：single input, otherwise double input.
	 * @param bankCardNo-bank card number.
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 * @param cipherTpye-cipher type
	 * @param workKeyCode-Working key number
	 * @param isCipher-1 reads the pin without a pin block when the pad is set for input
	 */
	public void getPinNew(final int inPutLength,final int inPutTime,final String bankCardNo,
			final PeripheralCallback callback, final int cipherTpye, final int workKeyCode,final int isCipher , int timeOut) {
		result = "";
		String pwd = "";
		int pwdLen = 0;
		Bundle bundle = new Bundle();

		//Single input
		if(inPutTime == 1){
			new Thread(new Runnable() {
				public void run() {
					// A plain PIN is read only when isCipher is 1 and the pad is in input mode;
					// every other case returns a PIN block under the given working key.
					if(isCipher == 1 && BluedeviceManager.isSetInputPwd){
						result = manager.getPin(inPutLength, timeOut);
					} else {
						result = manager.getPinBlock(inPutLength, bankCardNo, cipherTpye,workKeyCode, timeOut);
					}
				}
			}).start();
			// This loop spins without sleeping while the pad is in input mode. It reports the
			// masked length with option 1 on each pass. The flag is read twice, so the final
			// length is kept only when input ends between the two reads. If the loop exits because
			// isSetInputPwd clears, pwdLen stays 0.
			while(BluedeviceManager.isSetInputPwd){
				if(DrvPinPad.isInputPwd){
					int len = manager.getInputPwdLen();
					if(DrvPinPad.isInputPwd){
						bundle.putInt("option", 1);
						String data = stringBuilder(len,"*");
						bundle.putString("length", len+"");
						bundle.putString("data", data);
						callback.onSuccess(bundle);
					}else{
						pwdLen = len;
						break;
					}
				}
			}
			while (true) {
				if (!result.equals("")) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		//Double input
		} else	{
			new Thread(new Runnable() {
				public void run() {
					if(isCipher == 1 && BluedeviceManager.isSetInputPwd){
						result = manager.getPinDouble(inPutLength, timeOut);
					} else {
						result = manager.getPinBlockDouble(inPutLength, bankCardNo, cipherTpye,workKeyCode, timeOut);
					}
				}
			}).start();
			while(BluedeviceManager.isSetInputPwd){
				if (!DrvPinPad.isInputPwd) {continue;}
				int len = manager.getInputPwdLen();
				if(DrvPinPad.isInputPwd){
					bundle.putInt("option", 1);
					String data = stringBuilder(len,"*");
					bundle.putString("length", len+"");
					bundle.putString("data", data);
					callback.onSuccess(bundle);
				}else{
					pwdLen = len;
					break;
				}
			}
			//Second input
			while(BluedeviceManager.isSetInputPwd && "".equals(result)){
				if (!DrvPinPad.isInputPwd2) {continue;}
				int len = manager.getInputPwdLen();
				if(DrvPinPad.isInputPwd2){
					bundle.putInt("option", 1);
					String data = stringBuilder(len,"*");
					bundle.putString("length", len+"");
					bundle.putString("data", data);
					callback.onSuccess(bundle);
				}else{
					pwdLen = len;
					break;
				}
			}
			while (true) {
				if (!result.equals("")) {
					break;
				}
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (result.contains("success")) {
			String[] val = result.split(";");
			pwd = val[1];
			// The same bundle carried the progress updates, so option is reset to 0 here to mark
			// the final result.
			bundle.putInt("option", 0);
			bundle.putString("length", pwdLen+"");
			bundle.putString("data", pwd);
			callback.onSuccess(bundle);
		}else{
			// Failure replies are expected as "code;message". A reply with no ";" becomes -9999.
			String[] val = result.split(";");
			if (val.length > 1) {
				bundle.putString("code", val[0]);
				bundle.putString("message", val[1]);
			}else{
				bundle.putString("code", "-9999");
				bundle.putString("message", "返回错误格式异常");
			}
			callback.onFail(bundle);
		}
	}

	/**
	 * Interface:getPin 
	 * Get the PIN block with a length of 6 and working key 1.
	 * @param inputTimes-Types of input prompts   1：single input, otherwise double input.
	 * @param bankCardNo-bank card number.
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 * @param cipherTpye-cipher type
	 */
	public void getPin(final int inputTimes,final String bankCardNo,final PeripheralCallback callback,final int cipherTpye,int timeOut) {
		result = "";
		String pwd = "";
		Bundle bundle = new Bundle();
		//Single input
		if(inputTimes == 1){
			new Thread(new Runnable() {
				public void run() {
					// The length is fixed at 6 and the working key at 1, so "6" is always reported
					// as the length.
					result = manager.getPinBlock(6, bankCardNo,cipherTpye, 1, timeOut);
				}
			}).start();
			while(BluedeviceManager.isSetInputPwd){
				if(DrvPinPad.isInputPwd){
					int len = manager.getInputPwdLen();
					if(DrvPinPad.isInputPwd){
						bundle.putInt("option", 1);
						String data = stringBuilder(len,"*");
						bundle.putString("length", len+"");
						bundle.putString("data", data);
						callback.onSuccess(bundle);
					}else{
						break;
					}
				}
			}
			while (true) {
				if (!result.equals("")) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		
		//Double input
		} else	{
			new Thread(new Runnable() {
				public void run() {
					result = manager.getPinBlockDouble(6, bankCardNo,cipherTpye, 1, timeOut);
				}
			}).start();
			while(BluedeviceManager.isSetInputPwd){
				if (DrvPinPad.isInputPwd) {
					int len = manager.getInputPwdLen();
					if(DrvPinPad.isInputPwd){
						bundle.putInt("option", 1);
						String data = stringBuilder(len,"*");
						bundle.putString("length", len+"");
						bundle.putString("data", data);
						callback.onSuccess(bundle);
					}else{
						break;
					}
				}
			}
			while(BluedeviceManager.isSetInputPwd && "".equals(result)){
				if (DrvPinPad.isInputPwd2) {
					int len = manager.getInputPwdLen();
					if(DrvPinPad.isInputPwd2){
						bundle.putInt("option", 1);
						String data = stringBuilder(len,"*");
						bundle.putString("length", len+"");
						bundle.putString("data", data);
						callback.onSuccess(bundle);
					}else{
						break;
					}
				}
			}
			while (true) {
				if (!result.equals("")) {
					break;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (result.contains("success")) {
			String[] val = result.split(";");
			pwd = val[1];
			bundle.putInt("option", 0);
			bundle.putString("length", "6");
			bundle.putString("data", pwd);
			callback.onSuccess(bundle);
		}else{
			String[] val = result.split(";");
			if (val.length > 1) {
				bundle.putString("code", val[0]);
				bundle.putString("message", val[1]);
			}else{
				bundle.putString("code", "-9999");
				bundle.putString("message", "返回错误格式异常");
			}
			callback.onFail(bundle);
		}
	}

	/**
	 * Interface:validateARPC
	 * Issue script IC card information to execute
	 * @param ICtype- is the card type. 2 for contact type, 3 for non-contact type; 4 is not supported.
	 * @param content-ARPC data, sent before the script.
	 * @param script-Issuer script.
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 * @return 1
	 */
	public int validateARPC(int ICtype, final String content, final String script, int authflag,
			PeripheralCallback callback, int timeout) {
		result = null;
		Bundle bundle = new Bundle();
		String arpcExeResult = "";
		String tc = "";
		if (ICtype == 4) {
			bundle.putString("code", "-9999");
			bundle.putString("message", "写卡不支持自动读卡方式");
			callback.onFail(bundle);
			return 1;
		}
		// ICtype 2 maps to read type 0 and 3 maps to 1. Any other value leaves readType as it was,
		// starting at 2 or set by an earlier call.
		if (ICtype == 2) {
			readType = 0;
		} else if (ICtype == 3) {
			readType = 1;
		}
		// txDataval is built here only when no earlier ReadIcCardTags call has set it. It then
		// uses zero amounts and today's date, in the same letter, length and value layout.
		if ("".equals(txDataval)) {
			SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyMMdd/hhmmss");  
			String    date    =    sDateFormat.format(new    java.util.Date());
			String[] dateVal = date.split("/");
			txDataval = "P012000000000000Q012000000000000R0040156S006"+dateVal[0]+"T00260U006121212W012321321321321";
		}
		new Thread(new Runnable() {
			public void run() {
				result = manager.writeIcCard(readType,txDataval,content+script);
			}
		}).start();
		while (true) {
			if (result != null && !result.equals("")) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (result.contains("success")) {
			// A success reply carries at least three ";" fields: the TC second and the script
			// result third.
			String[] val = result.split(";");
			tc = val[1];
			arpcExeResult = val[2];
			bundle.putString("ScriptResult", arpcExeResult);
			bundle.putString("TC", tc);
			callback.onSuccess(bundle);
		}else{
			if (result.equals("设备连接断开")) {
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}else{
				bundle.putString("code", "-1808");
				bundle.putString("message", "执行脚本错误");
			}
			callback.onFail(bundle);
		}
		return 1;
	}

	/**
	 * Interface:printDataBitmap
	 * Print information of Bitmap (not supported)
	 * @param bitmap - Bitmap object
	 * @param callback is returned callback function
	 */
	public void printDataBitmap(Bitmap bitmap, PeripheralCallback callback) {}

	/**
	 * Interface：printDataString
	 * Print JSON data on the Bluetooth printer
	 * @param jsonStr - JSON print data
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	public void printDataString(String jsonStr, PeripheralCallback callback) {
		dataThread = new printerDataThread();
		dataThread.setCallback(callback);
		dataThread.setData(jsonStr);
		dataThread.start();
	}
	
	/**
	 * Thread that prints data on the Bluetooth printer
	 */
	public class printerDataThread extends Thread {
	
		private String data = "";
		/**
		 * Callback interface
		 */
		private PeripheralCallback callback = null;
		String result;

		public void run() {
			Bundle bundle = new Bundle();
			// This local hides the result field, so getResult does not return the print reply.
			String result = "";
			// Each print job looks up the printer MAC, opens its own connection, and closes it
			// after printing.
			String macAddr = manager.getMacAddr("Printer");
			if (macAddr != null && !macAddr.equals("")) {
				bp = new BluetootnPrinter(macAddr, null);
				bp.openConnection();
				if (bp.isConnDevice) {
					try {
						// If the wait is interrupted, the local result stays "" and is reported as
						// -9999.
						result = bp.printJSONStr(data);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (result.contains("success")) {
						bundle.putString("data", "打印成功");
						callback.onSuccess(bundle);
					} else {
						String[] val = result.split(";");
						if (val.length > 1) {
							bundle.putString("code", val[0]);
							bundle.putString("message", val[1]);
						} else {
							bundle.putString("code", "-9999");
							bundle.putString("message", "返回错误信息格式异常");
						}
						callback.onFail(bundle);
					}
					bp.closeConnection();
				} else {
					bundle.putString("code", "-1501");
					bundle.putString("message", "连接打印机失败");
					callback.onFail(bundle);
				}
			}else{
				bundle.putString("code", "-9999");
				bundle.putString("message", "获取打印机蓝牙MAC地址失败");
				callback.onFail(bundle);
			}
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public PeripheralCallback getCallback() {
			return callback;
		}

		public void setCallback(PeripheralCallback callback) {
			this.callback = callback;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}
	}
	
	
	/**
	 * Interface:extendMethod, extendMethod2
	 * Reserved interfaces
	 */
	public void extendMethod(String arg0, String arg1, String arg2, String arg3, String arg4, PeripheralCallback callback, int timeout) {}
	public void extendMethod2(String arg0, String arg1, String arg2, String arg3, String arg4, PeripheralCallback callback, int timeout) {}

	
	/**
	 * Interface:ReadBankCardInfo
	 * Read information of bank card
	 * @param readMode-Card reading mode。
	 * 	1 Magnetic card 
	 * 	2 IC card contact type 
	 *  3 IC card non-contact type 
	 * 	4 IC card、Magnetic card reading automatically.
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	public void ReadBankCardInfo(final int readMode, final PeripheralCallback callback, final int timeOut) {
		// A new card bean is made and the old replies are cleared, so each wait loop below ends
		// only on this call's reply.
		cardInfoBean = new BankCardInfoBean();
		infoMag = null;
		infoIc = null;
		String aidList = "A000000333010101";
		Bundle bundle = new Bundle();
		if (readMode == 1) {
			new Thread(new Runnable() {
				public void run() {
					infoMag = manager.readMAGCard(timeOut);
				}
			}).start();
			while (true) {
				if (infoMag != null) {
					break;
				}
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (infoMag.getResult()) {
				cardInfoBean.cardNo = infoMag.getId();//卡号
				cardInfoBean.track1Data = infoMag.getTrack1();//[1磁道]
				cardInfoBean.track2Data = infoMag.getTrack2();//[2磁道]
				cardInfoBean.track3Data = infoMag.getTrack3();//[3磁道]
				cardInfoBean.readMode = 1;
				bundle.putParcelable("data", cardInfoBean);
				callback.onSuccess(bundle);
			}else{
				bundle.putString("code", infoMag.getCode());
				bundle.putString("message", infoMag.getResultMsg());
				callback.onFail(bundle);
			}
			
		}else if(readMode == 4){
			new Thread(new Runnable() {
				public void run() {
					// Card type 2 here is the automatic read. Contact uses 0 and contactless uses
					// 1 below.
					infoIc = manager.readICCardInfo(2, aidList, "ABCDEFGHIJ",timeOut);
				}
			}).start();
			while (true) {
				if (infoIc != null) {
					break;
				}
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (infoIc.getResult()) {
				cardInfoBean.cardNo = infoIc.getId();//卡号
				cardInfoBean.userName = infoIc.getCardholderName();//姓名
				cardInfoBean.credentialType = infoIc.getCredentialType();//证件类型
				cardInfoBean.documentNumber = infoIc.getIdNumber();//证件号
				cardInfoBean.accountBalance = infoIc.getAccountBalance();//账户余额
				cardInfoBean.balanceCap = infoIc.getBalanceCap();//余额上限
				cardInfoBean.expDate = infoIc.getValidity();//有效期
				cardInfoBean.serialNumber = infoIc.getSerial();//序列号
				cardInfoBean.track1Data = infoIc.getTrack1();//【1磁道】
				cardInfoBean.track2Data = infoIc.getTrack2();//【2磁道】
				String readTypeStr = infoIc.getReadType();
				// Read type "30" is reported as readMode 2. Any other value must be a decimal
				// number, or parseInt throws NumberFormatException.
				if ("30".equals(readTypeStr)) {
					cardInfoBean.readMode = 2;
				}else{
					cardInfoBean.readMode = Integer.parseInt(readTypeStr);
				}
				bundle.putParcelable("data", cardInfoBean);
				callback.onSuccess(bundle);
			}else {
				// A cancelled IC read is reported as is. Any other IC failure falls back to a
				// magnetic read on the same bundle and card bean.
				if (infoIc.getResultMsg().equals("取消读卡")) {
					bundle.putString("code", infoIc.getCode());
					bundle.putString("message", infoIc.getResultMsg());
					callback.onFail(bundle);
				}else{
					new Thread(new Runnable() {
					public void run() {
						infoMag = manager.readMAGCard(timeOut);
					}
					}).start();
					while (true) {
						if (infoMag != null) {
							break;
						}
						try {
							Thread.sleep(800);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (infoMag.getResult()) {
						cardInfoBean.cardNo = infoMag.getId();//卡号
						cardInfoBean.track1Data = infoMag.getTrack1();//[1磁道]
						cardInfoBean.track2Data = infoMag.getTrack2();//[2磁道]
						cardInfoBean.track3Data = infoMag.getTrack3();//[3磁道]
						cardInfoBean.readMode = 1;
						bundle.putParcelable("data", cardInfoBean);
						callback.onSuccess(bundle);
					}else{
						bundle.putString("code", infoMag.getCode());
						bundle.putString("message", infoMag.getResultMsg());
						callback.onFail(bundle);
					}
				}
			}
		}else {
			if (readMode == 2) {
				new Thread(new Runnable() {
					public void run() {
						infoIc = manager.readICCardInfo(0, aidList, "ABCDEFGHIJ",timeOut);
					}
				}).start();
				while (true) {
					if (infoIc != null) {
						break;
					}
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else if (readMode == 3) {
				new Thread(new Runnable() {
					public void run() {
						infoIc = manager.readICCardInfo(1, aidList, "ABCDEFGHIJ",timeOut);
					}
				}).start();
				while (true) {
					if (infoIc != null) {
						break;
					}
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (infoIc.getResult()) {
				cardInfoBean.cardNo = infoIc.getId();//卡号
				cardInfoBean.userName = infoIc.getCardholderName();//姓名
				cardInfoBean.credentialType = infoIc.getCredentialType();//证件类型
				cardInfoBean.documentNumber = infoIc.getIdNumber();//证件号
				cardInfoBean.accountBalance = infoIc.getAccountBalance();//账户余额
				cardInfoBean.balanceCap = infoIc.getBalanceCap();//余额上限
				cardInfoBean.expDate = infoIc.getValidity();//有效期
				cardInfoBean.serialNumber = infoIc.getSerial();//序列号
				cardInfoBean.track1Data = infoIc.getTrack1();//【1磁道】
				cardInfoBean.track2Data = infoIc.getTrack2();//【2磁道】
				cardInfoBean.readMode = readMode;
				bundle.putParcelable("data", cardInfoBean);
				callback.onSuccess(bundle);
			} else {
				bundle.putString("code", infoIc.getCode());
				bundle.putString("message", infoIc.getResultMsg());
				callback.onFail(bundle);
			}
		}
	}
	
	/**
	 * Interface:ReadIcCardTags
	 * Read IC Card TAG information; the card is always read in contact mode.
	 * @param options-EMV options with the authorized amount and the cash back amount
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	@Override
	public void ReadIcCardTags(final int readMode, final EmvOptions options, final PeripheralCallback callback, final int timeOut) {
		result = "";
		final Bundle bundle = new Bundle();
		String strAIDList = "A000000333010101";
		
		SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyMMdd/HHmmss");  
		String    date    =    sDateFormat.format(new    java.util.Date());
		String[] dateVal = date.split("/");
		String amount = options.getAuthorizedAmount()+"";
		amount = CHexConver.generateValue(amount, 12, "left", "0");
		String cashBack = options.getCashBack()+"";
		cashBack = CHexConver.generateValue(cashBack, 12, "left", "0");
		String transType = "99";
		// Each field is a letter, a three-digit length and the value, so "P012" and "Q012" need
		// exactly 12 characters after them. Example: amount 100 padded to "000000000100" gives
		// "P012000000000100". The date fills "S006" and the time fills "U006" from the
		// "yyMMdd/HHmmss" split.
		txDataval = "P012"+amount+"Q012"+cashBack+"R0040156S006"+dateVal[0]+"T002"+transType+"U006"+dateVal[1]+"W012321321321321";

		Log.d(tag, "txDataval:>>"+txDataval);
		new Thread(new Runnable() {
			public void run() {
				// readMode is not passed on: the tags are always read with card type 2 and this
				// fixed AID list. The txDataval built above is kept in the field, and validateARPC
				// reuses it.
				result = manager.getArqc(2, "A000000333010101", txDataval,timeOut);
			}
		}).start();
		while (true) {
			if (!"".equals(result)) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The replacement runs on the whole reply before the success check, so it also changes
		// failure text that contains the pattern; the data passed on is the edited second field.
		result=result.replace("9F3401", "9F3403");
		if (result.contains("success")) {
			String[] val = result.split(";");
			bundle.putString("data", val[1]);
			callback.onSuccess(bundle);
		}else{
			if (result.equals("设备连接断开")) {
				bundle.putString("code", "-0000");
				bundle.putString("message", "设备连接断开");
			}else{
				// A reply of exactly "1B" is reported as the timeout code -1708; every other
				// failure is -1705.
				if (result.equals("1B")) {
					bundle.putString("code", "-1708");
					bundle.putString("message", "获取55域数据超时");
				}else{
					bundle.putString("code", "-1705");
					bundle.putString("message", "APDU交互错误");
				}
			}
			callback.onFail(bundle);
		}
	}
	
	/**
	 * Interface:ReadIDCardInfo
	 * Read person ID card information
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	public void ReadIDCardInfo(final PeripheralCallback callback, final int timeOut) {
		idinfo = null;
		new Thread(new Runnable() {
			public void run() {
				idinfo = manager.readIDCardInfo(timeOut);
			}
		}).start();
		
		while (true) {
			if (idinfo != null) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		identityInfoBean = new IdentityInfoBean();
		Bundle bundle = new Bundle();
		if (idinfo.getResult()) { 
			//yyyyMMdd
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");//SimpleDateFormat（指定的时间格式）；
			identityInfoBean.fullName = idinfo.getName();
			identityInfoBean.identityCardNumber = idinfo.getIdNumber();
			identityInfoBean.gender = idinfo.getSex();
			identityInfoBean.photo = idinfo.getIdpic();
			identityInfoBean.nation = idinfo.getNation();
			identityInfoBean.birthday = idinfo.getBirthday();
			identityInfoBean.address = idinfo.getAddress();
			// Both address fields receive the same address from the card.
			identityInfoBean.additionaAddress = idinfo.getAddress();
			identityInfoBean.organization = idinfo.getIssuer();
			identityInfoBean.effectiveDate = idinfo.getValidDateBegin();
			identityInfoBean.expDate = idinfo.getValidDateEnd();
			identityInfoBean.fingerData = idinfo.getFingerData();
			bundle.putParcelable("data", identityInfoBean);
			callback.onSuccess(bundle);
		}else{
			bundle.putString("code", idinfo.getCode());
			bundle.putString("message", idinfo.getResultMsg());
			callback.onFail(bundle);
		}
	}
	
	/**
	 * Interface:getFingerCode
	 * Read fingerprint information
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure; a cancelled read reports nothing.
	 */
	public void getFingerCode(final PeripheralCallback callback, final int timeOut) {
		// This method returns at once, and the callback is invoked later from the worker thread.
		new Thread(new Runnable() {
			public void run() {
				// The prompt sound plays only if setContext loaded one, after a 300 ms pause.
				if (soundID1 != 0) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}		
					soundPool.play(soundID1, 1, 1, 1, 0, 1);
				}
				String result = manager.readFinger(timeOut);
				Bundle bundle = new Bundle();
				if (result.contains("success")) {
					finger finger1 = new finger();
				
					String[] val = result.split(";");
					// The second reply field is a hex string. It is turned into bytes and then
					// converted into the returned feature string.
					String Gbfeature = finger1.TcMutToGb(CHexConver.hexStringToBytes(val[1]));
					bundle.putString("data",Gbfeature);
					callback.onSuccess(bundle);
				}else{
					String[] val = result.split(";");
					if (val.length > 1) {
						// A failure whose message contains the cancel text gets no callback at
						// all.
						if (!val[1].contains("取消")) {
							bundle.putString("code", val[0]);
							bundle.putString("message", val[1]);
							callback.onFail(bundle);
						}
					}else{
						bundle.putString("code", "-9999");
						bundle.putString("message", "返回错误格式异常");
						callback.onFail(bundle);
					}
				}
			}
		}).start();
	}

    /**
	 * Interface:captureFingerCode
	 * Capture and register fingerprint information
	 * @param callback is returned callback function: callback.onSuccess(Bundle result) on success, callback.onFail(Bundle result) on failure.
	 */
	public void captureFingerCode(final PeripheralCallback callback, final int timeOut) {
		result = null;
		new Thread(new Runnable() {
			public void run() {
				result = manager.registFinger();
			}
		}).start();
		while (true) {
			if (result != null && !result.equals("")) {
				break;
			}
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Bundle bundle = new Bundle();
		if (result.contains("success")) {
			String[] val = result.split(";");
			bundle.putString("data", val[1]);
			callback.onSuccess(bundle);
		}else{
			// Failures always use code "0", and the raw reply is the message.
			bundle.putString("code", "0");
			bundle.putString("message", result);
			callback.onFail(bundle);
		}
	}

	/**
	 * Interface:getSignaturePhoto
	 * Get the signature field picture (not supported)
	 * @param signPhotoName-Name of the signature field.
	 * @param signPhotoUrl-The url of the picture.
	 * @param callback is returned callback function
	 */
	public void getSignaturePhoto(final String signPhotoName, final String signPhotoUrl, PeripheralCallback callback, int timeOut) { }

	
	// ************************************************* internal method ********************************************************//
	
	/**
	 * Generate strings of certain length: longer values are cut, shorter ones are padded on the given side
	 * @param value
	 * @param len
	 * @param coverdirect
	 * @param coverchar
	 */
	public String generateValue(String value,int len, String coverdirect, String coverchar)
	{
		return CHexConver.generateValue(value, len, coverdirect, coverchar);
	}
	
	private static String stringBuilder(int num, String val){
		StringBuilder builder = new StringBuilder();
		// A num of zero or less yields "".
		for(int i = 0; i<num; i++){
			builder.append(val);
		}
		
		return builder.toString();
	}
	
	/**
	 * Get string data from byte array
	 * @param by-byte array
	 * @param startPos -Start position, counted from 1
	 * @param endPos -End position, -1 for the whole array
	 */
	public String getValue(byte[] by, int startPos, int endPos) {
		String result = "";
		try {
			if (by == null) {
				return result;
			} else {
				if (endPos == -1) {
					// endPos -1 returns the whole array untrimmed, decoded with the platform
					// default charset.
					result = new String(by);
					return result;
				} else {
					// Positions are 1-based and inclusive. Example: a 10-byte array with startPos
					// 3 and endPos 5 copies indexes 2 to 4, three bytes, then trims. startPos 0 or
					// below gives "".
					if (startPos > 0 && startPos <= endPos && startPos <= by.length && endPos <= by.length) {
						byte[] tempBy = new byte[endPos - startPos + 1];
						System.arraycopy(by, startPos - 1, tempBy, 0, endPos - startPos + 1);
						result = new String(tempBy).trim();
						return result;
					} else if (startPos <= endPos && startPos <= by.length && endPos <= by.length) {
						return result;
					} else {
						return "";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	
	/**
	 * Analysis JSON format interface to print the data
	 * @param jsonStr
	 */
	public String printJSONStr(String jsonStr) throws  InterruptedException{
		MyJSONObject jsonObject;
		try{
			jsonObject = new MyJSONObject(jsonStr);
			Iterator<?> keys = jsonObject.keys();
			while( keys.hasNext() ) {
				String key = keys.next().toString();
				if(key.equals("bitmap")){
					JSONArray objbitmap = jsonObject.getJSONArray("bitmap");
					for (int i = 0; i < objbitmap.length(); i++) {
						JSONObject obj = objbitmap.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						 Iterator<?> it = obj.keys();
						  while (it.hasNext()) {
						    String key1 = it.next().toString();
						    String value = obj.getString(key1);
						    map.put(key1, value);
						  }
					}
					// Each recognised key costs a 300 ms pause, so a job with all four keys waits
					// at least 1.2 s.
					TimeUnit.MILLISECONDS.sleep(300);
				}
				if(key.equals("string")){
					JSONArray objArray = jsonObject.getJSONArray("string");
					for (int i = 0; i < objArray.length(); i++) {
						JSONObject obj = objArray.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						 Iterator<?> it = obj.keys();
						  while (it.hasNext()) {
						    String key1 = it.next().toString();
						    String value = obj.getString(key1);
						    map.put(key1, value); 
						  }
					}
					TimeUnit.MILLISECONDS.sleep(300);
				}
				if(key.equals("barCode")){
					JSONArray objbarcode = jsonObject.getJSONArray("barCode");
					for (int i = 0; i < objbarcode.length(); i++) {
						JSONObject obj = objbarcode.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						 Iterator<?> it = obj.keys();
						  while (it.hasNext()) {
						    String key1 = it.next().toString();
						    String value = obj.getString(key1);
						    map.put(key1, value); 
						  }
						// Height is scaled by 4 and length divided by 5. Height 15 gives 60 and
						// length 10 gives 2, the same as the defaults.
						int h=60,m=2;
					    if(null!=map.get("height")&&!map.get("height").equals("")){
					    	h=Integer.parseInt(map.get("height"))*4;
					    }
					    if(null!=map.get("length")&&!map.get("length").equals("")){
					    	m=Integer.parseInt(map.get("length"))/5;
					    }
					}
					TimeUnit.MILLISECONDS.sleep(300);
				}
				if(key.equals("2DbarCode")){
					JSONArray obj2barcode = jsonObject.getJSONArray("2DbarCode");
					for (int i = 0; i < obj2barcode.length(); i++) {
						JSONObject obj = obj2barcode.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						 Iterator<?> it = obj.keys();
						  while (it.hasNext()) {
						    String key1 = it.next().toString();
						    String value = obj.getString(key1);
						    map.put(key1, value); 
						  }
					}
					TimeUnit.MILLISECONDS.sleep(300);
				}
				
			}
			 
		} catch ( JSONException e) {
			e.printStackTrace();
			// A parse failure returns a plain message without "success", so callers reading this
			// reply treat it as a failure.
			return "JSON格式数据解析失败";
		}
		return ResultUtil.addSuccess("打印成功");
	}


}
