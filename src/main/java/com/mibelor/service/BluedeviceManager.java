/*
 * Drives one card-reader and PIN-pad peripheral through a single shared instance, over Bluetooth
 * (mChatService) or an FTDI USB serial link (ftdiUsbToCom), with connectType choosing between
 * them. A connect path sets isConnDevice, then checkVersion reads the firmware version to decide
 * whether timeouts and PIN-length reads are enabled. Each operation checks the link, builds its
 * driver lazily on the active transport, applies a timeout if the firmware allows it, and
 * delegates to the driver. An IOException makes the operation call disConnect and return an error
 * bean, message or code. Driver fields live until clearDrivers, so they have to be cleared
 * whenever the transport changes.
 */
package com.mibelor.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.mibelor.bean.ICCardInfo;
import com.mibelor.bean.IDCardBean;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.ftdi.FtdiUsbToCom;
import com.mibelor.util.CHexConver;
import com.mibelor.util.Log4jUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class BluedeviceManager extends BluetoothService {

	/**
	 * Created eagerly when the class loads. The constructor is private, so getInstance hands out
	 * this one object.
	 */
	private static BluedeviceManager uniqueInstance = new BluedeviceManager();

	// 设备连接断开
	private final static String IOERROR = "设备连接断开";

	/**
	 * Fetched once, when the singleton is built. If this is null, connBlueTooth fails inside its
	 * outer try and returns the generic code 7.
	 */
	public BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * Every public device operation tests this first. Connect paths set it to true before
	 * checkVersion, because readVersionNum refuses to run while it is false.
	 */
	public static boolean isConnDevice = false;

	/**
	 * Set by checkVersion: true when the firmware version is at least 2.0, or when the version
	 * text is not numeric. When it is false, operations skip setOutTime and the driver keeps its
	 * own timing.
	 */
	public boolean isSetTimeOut = false; // 是否设置超时

	/**
	 * checkVersion sets this to true only when the version is at least 2.3, or when the version
	 * text is not numeric. setDisConnectState clears it.
	 */
	public static volatile boolean isSetInputPwd = false;// 是否获取输入密码长度

	/**
	 * The Bluetooth transport. disConnect sets it back to null. Drivers built while connectType is
	 * 2 hold on to the instance that existed when they were built.
	 */
	public BluetoothChatService mChatService = null;

	private Fingerprint fingerprint = null; // 指纹

	private WeiErFinger weiErFinger = null;

	private ParseSFZ parseIDCard = null; // 识别身份证

	private DrvMagCard drvMagCard = null; // 读磁条卡

	private DrvPinPad drvPinPad = null;

	private DrvICCard drvICCard = null;

	private DrvUpdate drvUpdate = null; // 设备升级

	private ParseSFZ.People peopleMsg = null; // 读身份证信息

	/**
	 * Read by connBlueTooth through getRemoteDevice. Both setArgs overloads write it.
	 */
	public String macAddr = "";

	/**
	 * getMacAddr clears this at the start of each lookup and fills it with the full name of the
	 * matched bonded device.
	 */
	public String btName = "";

	/**
	 * Host that pingTest pings. It is a public field, so callers can point the test elsewhere.
	 */
	public String pingAddress = "202.108.22.5"; // pingTest的目标地址

	/**
	 * Re-entry guard for readPSAMCard. A call that finds it set returns null instead of reading.
	 */
	static boolean usedFlag = false; // 加密芯片上电使用

    /**
     * Read only when connectType is 1. disConnect closes its device but keeps the reference.
     */
    private FtdiUsbToCom ftdiUsbToCom;
	
	/**
	 * Changes to 1 only in setFtdiUsbToCom and back to 2 only in connBlueTooth. Every lazy driver
	 * construction branches on this value.
	 */
	private int connectType=2;//是2蓝牙，1usb
	

	/**
	 * Marks the session connected in USB mode only when the FTDI device is already open. Otherwise
	 * the previous state is kept. Once connected, drivers built on an earlier link are dropped and
	 * checkVersion sets isSetTimeOut and isSetInputPwd from the firmware version, as on Bluetooth.
	 */
	public void setFtdiUsbToCom(FtdiUsbToCom ftdiUsbToCom) {
		this.ftdiUsbToCom = ftdiUsbToCom;
		if(this.ftdiUsbToCom.getFtDev().isOpen()){
			isConnDevice=true;
			connectType=1;
			clearDrivers();
			checkVersion();
			System.out.println("usb连接成功！");
		}
	}

	// 私有化构造函数
	private BluedeviceManager() {
		// isConnDevice is static, so this resets shared state when the singleton is created during
		// class initialisation.
		isConnDevice = false;
	}

	public static BluedeviceManager getInstance() {
		return uniqueInstance;
	}

	// 配置参数
	@Override
	public void setArgs(Context con, String macAddr, Handler mainHandle) {
		// This override ignores the context and the handler and only records the address.
		this.macAddr = macAddr;
	}

	/**
	 * 配置参数
	 * 
	 * @param macAddr
	 *            蓝牙设备mac地址
	 */
	public void setArgs(String macAddr) {
		this.macAddr = macAddr;
	}

	/**
	 * Return codes: 0 when a link was already open or this call connected, 4 when the adapter is
	 * off, 6 when the socket connect throws IOException, 7 for any other exception, 8 when the
	 * version query does not report success.
	 */
	@Override
	public int connBlueTooth() {
		// An open link, USB or Bluetooth, is kept. Otherwise this forces Bluetooth mode, so drivers
		// created after this call are bound to mChatService.
		if (isConnDevice == false) {
			disConnect();
		} else {
			return 0;
		}
		// Set before any attempt, so a failed Bluetooth attempt still leaves the manager in
		// Bluetooth mode.
		connectType=2;

		try {
			if (mBluetoothAdapter.isEnabled()) {
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(macAddr);
				// Each attempt builds a fresh chat service. The old one was released by disConnect
				// or never existed.
				mChatService = new BluetoothChatService(null);
				long stime = System.currentTimeMillis();// 获取开始时间
				long etime = 0;
				// Every path through the body either returns or sets isConnDevice to true, so the
				// loop ends after one pass.
				while (isConnDevice == false) {
					etime = System.currentTimeMillis();// 获取结束时间
					// Whole seconds by integer division. For example, 8999 ms gives 8 and still
					// allows an attempt, while 9000 ms gives 9 and returns 0.
					if ((etime - stime) / 1000 <= 8) {
						try {
							mChatService.connect(device);
							// Set before checkVersion, because readVersionNum returns its failure
							// text while isConnDevice is false.
							isConnDevice = true;
							// An interruption during this pause is caught by the outer handler and
							// yields 7, not 6.
							Thread.sleep(800);
							String result = checkVersion();
							if(result.contains("success")){
								// The IsCon* flags turn on only after the firmware version has
								// been read successfully.
								setConnectState();
							}else{
								return 8;
							}
						} catch (IOException e) {
							e.printStackTrace();
							isConnDevice = false;
							setDisConnectState();
							return 6;
						}
					} else {
						return 0;
					}
				}
			} else {// 蓝牙未开启
				return 4;
			}
		} catch (Exception e) {
			e.printStackTrace();
			isConnDevice = false;
			setDisConnectState();
			return 7;
		}
		return 0;
	}

	/**
	 * Drivers are built once and keep the transport they were constructed with. Clearing them makes
	 * the next call rebuild them on whichever transport is active.
	 */
	private void clearDrivers() {
		parseIDCard = null;
		fingerprint = null;
		weiErFinger = null;
		drvMagCard = null;
		drvPinPad = null;
		drvICCard = null;
		drvUpdate = null;
	}

	@Override
	public boolean disConnect() {
		boolean result = false;
		try {
			// Only an open link is torn down. When nothing is open the method still returns true,
			// and it returns false only if an exception escapes.
			if (isConnDevice == true) {
				// Drivers are dropped first, so no later call reuses one bound to the closed
				// transport.
				clearDrivers();

				if (mChatService != null) {
					mChatService.disconnect();
				}

				Thread.sleep(500);

				// Closes the FTDI device whenever one was ever supplied, whatever connectType is.
				// Clearing isUsbOn makes USB-mode reads report the detach action.
				if(ftdiUsbToCom!=null&&ftdiUsbToCom.getFtDev()!=null){
					ftdiUsbToCom.getFtDev().close();
					FtdiUsbToCom.isUsbOn=false;
				}
				mChatService = null;
				isConnDevice = false;
				// This also turns off isSetTimeOut and isSetInputPwd.
				setDisConnectState();
			}
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	// 读磁条卡，刷卡
	public MagCardInfo readMAGCard(int time) {
		MagCardInfo magcardInfo = new MagCardInfo();
		if (isConnDevice == false) {
			magcardInfo.setResult(false);
			magcardInfo.setCode("-0000");
			magcardInfo.setResultMsg(IOERROR);
			return magcardInfo;
		}
		// In USB mode, the static isUsbOn flag is checked too. A detached cable is reported
		// through resultMsg as the detach action string, with no code set.
		if(connectType==1&&!FtdiUsbToCom.isUsbOn){
			magcardInfo.setResult(false);
			magcardInfo.setResultMsg(FtdiUsbToCom.ACTION_USB_DEVICE_DETACHED);
			return magcardInfo;
		}
		try {
			// The driver is built once per connection. Later swipes reuse it until clearDrivers
			// runs.
			if (drvMagCard == null) {
				if(connectType==1){
					drvMagCard = new DrvMagCard(ftdiUsbToCom.getFtDev());
				}else {
					drvMagCard = new DrvMagCard(mChatService);
				}
			}
			if (isSetTimeOut == true) {
				drvMagCard.setOutTime(time);
			}
			// If read throws, this assignment never happens, so the catch fills in the bean
			// created at the top of the method.
			magcardInfo = drvMagCard.read();
		} catch (IOException e) {
			
			
			e.printStackTrace();
			disConnect();
			magcardInfo.setResult(false);
			magcardInfo.setCode("-0000");
			magcardInfo.setResultMsg(IOERROR);
		}
		return magcardInfo;
	}

	// 初始化IC卡操作类
	private void initDrvIcCard(int connectType) throws IOException {
		// One IC-card driver is shared by readICCardInfo, getArqc, writeIcCard and readPSAMCard.
		// The parameter shadows the field of the same name, and callers pass that field.
		if (drvICCard == null) {
			if(connectType==1){
				drvICCard = new DrvICCard(ftdiUsbToCom.getFtDev());
			}else {
				drvICCard = new DrvICCard(mChatService);
			}
		}
	}

	/**
	 * 读IC卡数据
	 * 
	 * @param transactionType
	 * @return
	 */
	public ICCardInfo readICCardInfo(int transactionType, String strAIDList,
			String aryTagList, int time) {
		ICCardInfo iccardInfo = new ICCardInfo();
		if (isConnDevice == false) {
			iccardInfo.setResult(false);
			iccardInfo.setCode("-0000");
			iccardInfo.setResultMsg(IOERROR);
			return iccardInfo;
		}
		// Same USB-detach check as readMAGCard: the detach action string goes into resultMsg, with
		// no code.
		if(connectType==1&&!FtdiUsbToCom.isUsbOn){
			iccardInfo.setResult(false);
			iccardInfo.setResultMsg(FtdiUsbToCom.ACTION_USB_DEVICE_DETACHED);
			return iccardInfo;
		}
		try {
			initDrvIcCard(connectType);
			if (isSetTimeOut == true) {
				drvICCard.setOutTime(time);
			}
			// On an IOException this assignment is skipped and the original bean is filled with
			// the I/O error.
			iccardInfo = drvICCard.readNew(transactionType, strAIDList,
					aryTagList);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			iccardInfo.setResult(false);
			iccardInfo.setCode("-0000");
			iccardInfo.setResultMsg(IOERROR);
		}

		return iccardInfo;
	}

	/**
	 * 取联机数据(ARQC)
	 * 
	 * @param transactionType
	 * @param strAIDList
	 * @param txData
	 * @param time
	 * @return
	 */
	public String getArqc(int transactionType, String strAIDList,
			String txData, int time) {
		// Unlike the bean-returning reads, this reports failure as the plain IOERROR text.
		if (isConnDevice == false) {
			return IOERROR;
		}
		String resp = null;
		try {
			initDrvIcCard(connectType);
			if (isSetTimeOut == true) {
				drvICCard.setOutTime(time);
			}
			resp = drvICCard.getArqc(transactionType, strAIDList, txData);

		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			resp = IOERROR;
		}
		return resp;
	}

	/**
	 * 写IC卡数据
	 * 
	 * @param transactionType
	 * @param pboc_result
	 * @param arpc_data
	 * @return
	 */
	public String writeIcCard(int transactionType, String pboc_result,
			String arpc_data) {
		if (isConnDevice == false) {
			return IOERROR;
		}
		String result = null;
		try {
			// No timeout is applied before the write; the driver keeps its own timing.
			initDrvIcCard(connectType);
			Log4jUtil.debug(getClass(), "DeviceService:--drvICCard"
					+ drvICCard);
			result = drvICCard.writeIcCard(transactionType, pboc_result,
					arpc_data);
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			result = IOERROR;
		}
		return result;
	}

	// 初始化密码键盘操作类
	private int initDrvPinPad(int connectType) throws IOException {
		// Returns 1 when neither transport object exists and 0 otherwise. It never looks at
		// isConnDevice, and the serial-number, key and RSA methods use this return as their only
		// connection test.
		if (mChatService == null&&ftdiUsbToCom==null) {
			return 1;
		}
		if (drvPinPad == null) {
			if(connectType==1){
				drvPinPad = new DrvPinPad(ftdiUsbToCom.getFtDev());
			}else {
				drvPinPad = new DrvPinPad(mChatService);
			}
		}
		return 0;
	}

	/**
	 * 获取pin长度
	 * 
	 * @return
	 */
	public int getInputPwdLen() {
		// -1 covers both a closed link and an I/O failure, so callers cannot tell them apart.
		if (isConnDevice == false) {
			return -1;
		}
		try {
			initDrvPinPad(connectType);
			return drvPinPad.getInputPwd();
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return -1;
		}
	}

	/**
	 * 同步写PIN密码
	 * 
	 * @param len
	 * @param timeOut
	 * @return
	 */
	public String getPin(int len, int timeOut) {
		if (isConnDevice == false) {
			// Errors come back as a code and a message joined by ';', for example "-0000;"
			// followed by the IOERROR text.
			return "-0000;"+IOERROR;
		}
		String oripwd = "";
		try {
			initDrvPinPad(connectType);
			if(isSetTimeOut==true){
				drvPinPad.setOutTime(timeOut);
			}
			oripwd = drvPinPad.getPin(len);
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "-0000;"+IOERROR;
		}
		return oripwd;
	}

	/**
	 * 采集双密码
	 * @param len
	 * @return
	 */
	public String getPinDouble(int len, int timeOut) {
		if (isConnDevice == false) {
			return "-0000;"+IOERROR;
		}
		String oripwd = "";
		try {
			initDrvPinPad(connectType);
			if(isSetTimeOut==true){
				drvPinPad.setOutTime(timeOut);
			}
			oripwd = drvPinPad.getPinDouble(len);
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "-0000;"+IOERROR;
		}
		return oripwd;
	}

	/**
	 * 采集密码分散加密
	 * @param len
	 * @param cardId
	 * @return密文pinblock
	 */
	public String getPinBlock(int len, String cardId, int nDesNum,int nFillDataMethod,
			int timeOut) {
		if (isConnDevice == false) {
			return "-0000;"+IOERROR;
		}
		String oripwd = "";
		try {
			initDrvPinPad(connectType);
			if(isSetTimeOut==true){
				drvPinPad.setOutTime(timeOut);
			}
			// Arguments are reordered for the driver: an empty first argument, then the card id,
			// the DES count, the length and the fill method.
			oripwd = drvPinPad
					.getPinBlock("", cardId, nDesNum, len, nFillDataMethod);
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "-0000;"+IOERROR;
		}
		return oripwd;
	}
	
	/**
	 * 采集密码分散加密,以分散因子加密返回
	 * @param len
	 * @param factor
	 * @param nDesNum
	 * @param nFillDataMethod
	 * @param timeOut
	 * @return密文pinblock
	 */
	public String getPinBlockDouble(int len,String factor, int nDesNum,int nFillDataMethod,
			int timeOut) {
		if (isConnDevice == false) {
			return "-0000;"+IOERROR;
		}
		String oripwd = "";
		try {
			initDrvPinPad(connectType);
			if(isSetTimeOut==true){
				drvPinPad.setOutTime(timeOut);
			}
			// Takes the same shape as getPinBlock, with the factor in place of the card id and no
			// empty leading argument.
			oripwd = drvPinPad.getPinBlockDouble(factor, nDesNum, len, nFillDataMethod);
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "-0000;"+IOERROR;
		}
		return oripwd;
	}

	public String getPublicKey(int cipherType) {
		if (isConnDevice == false) {
			return IOERROR;
		}
		String publickey = "";
		try {
			initDrvPinPad(connectType);
			publickey = drvPinPad.getPublicKey(cipherType);
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return IOERROR;
		}
		return publickey;
	}

	/**
	 * 获取硬件设备序列号
	 * 
	 * @return
	 */
	public String getSerialNo() {
		String serialNo = "";
		try {
			// No isConnDevice check here. A non-zero return from initDrvPinPad, meaning neither
			// transport exists, maps to IOERROR.
			int result = initDrvPinPad(connectType);
			if (result == 0) {
				serialNo = drvPinPad.getSerialNo();
			} else {
				serialNo = IOERROR;
			}
			return serialNo;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return IOERROR;
		}
	}

	/**
	 * 写主密钥 
	 * @param primarykey
	 * @param encodeway
	 * @param cipherType
	 * @return
	 */
	public String loadMainKey(String primarykey, int encodeway,int cipherType) {
		String result = "";
		try {
			int resultInt = initDrvPinPad(connectType);
			if (resultInt == 0) {
				// The driver's reply string is passed back unchanged. On an IOException the link
				// is dropped and IOERROR is returned.
				result = drvPinPad.setMainKey(primarykey, encodeway,cipherType);
			} else {
				result = IOERROR;
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return IOERROR;
		}

	}

	/**
	 *写工作密钥 
	 * @param workkey
	 * @param mainKeyIndex
	 * @param keyType
	 * @param cipherType
	 * @return
	 */
	public String loadWorkKey(String workkey, int mainKeyIndex, int keyType,int cipherType) {
		String result = "";
		try {
			int resultInt = initDrvPinPad(connectType);
			if (resultInt == 0) {
				// Follows the same pattern as loadMainKey: the transport check comes from
				// initDrvPinPad, and the driver reply is returned as is.
				result = drvPinPad.loadWorkKey(workkey, mainKeyIndex, keyType,cipherType);
			} else {
				result = IOERROR;
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return IOERROR;
		}

	}
	
	/**
	 * 解密RSA加密后的数据.
	 * 
	 * @param desrsadata
	 * @return
	 */
	public String desRsa(final String desrsadata) {
		String result = "";
		try {
			int resultInt = initDrvPinPad(connectType);
			if (resultInt == 0) {
				result = drvPinPad
						.desRsa(desrsadata);
			} else {
				result = IOERROR;
			}
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return IOERROR;
		}

	}

	/**
	 * 清除键盘数据
	 * 
	 * @return
	 * @throws IOException
	 */
	public boolean clearPinpad() throws IOException {
		// Unlike the other PIN-pad methods, this one lets the IOException propagate and does not
		// disconnect. It returns false only when no transport exists.
		if (initDrvPinPad(connectType) != 0) {
			return false;
		}
		return drvPinPad.clear();
	}

	/**
	 * 读身份证
	 * 
	 * @return
	 */
	public IDCardBean readIDCardInfo(int time) {
		if (isConnDevice == false) {
			IDCardBean identityCardInfo = new IDCardBean();
			identityCardInfo.setResult(false);
			identityCardInfo.setCode("-0000");
			identityCardInfo.setResultMsg(IOERROR);
			return identityCardInfo;
		}
		if(connectType==1&&!FtdiUsbToCom.isUsbOn){
			IDCardBean identityCardInfo = new IDCardBean();
			identityCardInfo.setResult(false);
			identityCardInfo.setResultMsg(FtdiUsbToCom.ACTION_USB_DEVICE_DETACHED);
			return identityCardInfo;
		}
		try {
			if (parseIDCard == null) {
				if(connectType==1){
					parseIDCard = new ParseSFZ(ftdiUsbToCom.getFtDev());
				}else {
					parseIDCard = new ParseSFZ(mChatService);
				}
			}
			// Cleared before reading, so the field never keeps the previous card's data once a new
			// read starts.
			peopleMsg = null;
				if (isSetTimeOut == true) {
					parseIDCard.setOutTime(time);
				}
				peopleMsg = parseIDCard.read();
		} catch (IOException e) {
			e.printStackTrace();
			disConnect();
			IDCardBean identityCardInfo = new IDCardBean();
			identityCardInfo.setResult(false);
			identityCardInfo.setCode("-0000");
			identityCardInfo.setResultMsg(IOERROR);
			return identityCardInfo;
		}
		// Converts the driver result to a bean. Failure codes are chosen inside
		// getIdentityCardInfo.
		return getIdentityCardInfo(peopleMsg);
	}

	/**
	 * 身份证信息转换为IDCardBean
	 * 
	 * @param peopleMsg
	 * @return
	 */
	public IDCardBean getIdentityCardInfo(ParseSFZ.People peopleMsg) {
		IDCardBean idCardInfo = new IDCardBean();

		String resultMsg = peopleMsg.getResultMsg();
		// Maps the driver's result text to codes: "1B" gives -1104 (timeout), "1C" gives -9999
		// (cancelled), and anything else gives -1101.
		if (!"success".equals(resultMsg)) {
			idCardInfo.setResult(false);
			if (resultMsg.equals("1B"))// 读卡超时
			{
				idCardInfo.setCode("-1104");
				idCardInfo.setResultMsg("身份证读取超时");
			} else if (resultMsg.equals("1C")) {
				idCardInfo.setCode("-9999");
				idCardInfo.setResultMsg("取消读取身份证");
			} else// 失败
			{
				idCardInfo.setCode("-1101");
				idCardInfo.setResultMsg("读取身份证失败");
			}
			return idCardInfo;
		}
		String name = peopleMsg.getPeopleName();
		String sex = peopleMsg.getPeopleSex();
		String nation = peopleMsg.getPeopleNation();
		String birthday = peopleMsg.getPeopleBirthday();
		String address = peopleMsg.getPeopleAddress();
		String number = peopleMsg.getPeopleIDCode();
		String department = peopleMsg.getDepartment();
		String startDate = peopleMsg.getStartDate();
		String endDate = peopleMsg.getEndDate();
		byte[] photo = peopleMsg.getPhoto();
		String picsrc=peopleMsg.getPicsrc();

		idCardInfo.setResult(true);
		idCardInfo.setName(name);
		idCardInfo.setSex(sex);
		idCardInfo.setNation(nation);
		idCardInfo.setAddress(address);
		idCardInfo.setIssuer(department);
		idCardInfo.setIdNumber(number);
		idCardInfo.setValidDateBegin(startDate);
		idCardInfo.setValidDateEnd(endDate);
		idCardInfo.setBirthday(birthday);
		idCardInfo.setPicsrc(picsrc);
		// A missing photo turns the whole result into failure -1103, even though the text fields
		// above are already filled.
		if (photo != null) {
			idCardInfo.setPhoto(photo);
			idCardInfo.setIdpic(CHexConver.Bytes2Bitmap(photo));
		} else {
			idCardInfo.setResult(false);
			idCardInfo.setCode("-1103");
			idCardInfo.setResultMsg("身份证图片解析错误");
		}
		return idCardInfo;
	}

	public String getFingerInfo() {
		if (isConnDevice == false) {
			return IOERROR;
		}
		String result = "";
		try {
			
			// One fingerprint driver is shared by getFingerInfo, registFinger and readFinger. This
			// branch tests for Bluetooth first, and any other value selects USB.
			if (fingerprint == null) {
				if(connectType==2){
					fingerprint = new Fingerprint(mChatService);
				}else {
					fingerprint = new Fingerprint(ftdiUsbToCom.getFtDev());
				}
			}
			Log4jUtil.debug(getClass(), "DeviceService:--fingerprint"
					+ fingerprint);
			result = fingerprint.getInfo();
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			result = IOERROR;
		}
		return result;
	}

	public String registFinger() {
		if (isConnDevice == false) {
			return IOERROR;
		}
		String result = "";
		try {
			if (fingerprint == null) {
				if(connectType==2){
					fingerprint = new Fingerprint(mChatService);
				}else {
					fingerprint = new Fingerprint(ftdiUsbToCom.getFtDev());
				}
			}
			Log4jUtil.debug(getClass(), "DeviceService:--fingerprint"
					+ fingerprint);
			result = fingerprint.regist();
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			result =IOERROR;
		}
		return result;
	}

	/**
	 * 指纹采集
	 * 
	 * @return
	 */
	public String readFinger(int time) {
		if (isConnDevice == false) {
			// readFinger reports errors in the "-0000;message" form, while getFingerInfo and
			// registFinger return the bare IOERROR text.
			return "-0000;"+IOERROR;
		}
		String result = "";
		try {
			if (fingerprint == null) {
				if(connectType==2){
					fingerprint = new Fingerprint(mChatService);
				}else {
					fingerprint = new Fingerprint(ftdiUsbToCom.getFtDev());
				}
			}
			if (isSetTimeOut == true) {
				fingerprint.setOutTime(time);
			}
			result = fingerprint.fingerPrinter();
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			result = "-0000;"+IOERROR;
		}
		return result;
	}

	/**
	 * 指纹采集(WeiEr)
	 * 
	 * @return
	 */
	public String readWeiErFinger(int time) {
		if (isConnDevice == false) {
			return "-0000;"+IOERROR;
		}
		String result = "";
		try {
			if (weiErFinger == null) {
				// This driver is always built on mChatService, whatever connectType is.
				weiErFinger = new WeiErFinger(mChatService);
			}
			result = weiErFinger.collectFinger();
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			result = "-0000;"+IOERROR;
		}
		return result;
	}

	/**
	 * 取消命令
	 * 
	 * @return
	 */
	public String cancelCmd() {
		String result = "";
		if (isConnDevice == false) {
			return "操作失败";
		}
		try {
			// One update driver is shared by cancelCmd, readVersionNum, updateBtName and
			// externalDev.
			if (drvUpdate == null) {
				if(connectType==2){
					drvUpdate = new DrvUpdate(mChatService);
				}else {
					drvUpdate = new DrvUpdate(ftdiUsbToCom.getFtDev());
				}
			}

			result = drvUpdate.cancel();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "操作失败";
		}
	}

	/**
	 * 查询硬件版本号
	 * 
	 * @return
	 */
	public String readVersionNum() {
		String result = "";
		// checkVersion calls this at connect time. The failure text contains no "success", so
		// checkVersion then clears both flags.
		if (isConnDevice == false) {
			return "查询失败";
		}
		try {
			if (drvUpdate == null) {
				if(connectType==2){
				    drvUpdate = new DrvUpdate(mChatService);
				    
				}else {
					drvUpdate = new DrvUpdate(ftdiUsbToCom.getFtDev());
				}
			}
			result = drvUpdate.readVersionNumEncry();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "查询失败";
		}
	}
	
	/**
	 * 校验固件版本
	 * @return
	 */
	private String checkVersion(){
		// Both flags are reset first, so every early exit below leaves them off unless a branch
		// turns them on.
		isSetTimeOut=false;
		isSetInputPwd=false;
		String result=readVersionNum();
		if(result.contains("success")){
			// Expects text of the form "...success...;X", where characters 12 to 14 of X hold the
			// version. For example, "2.3" turns on both flags, "2.1" turns on only the timeout,
			// and "1.9" leaves both off.
			String []val=result.split(";");
			try {
				String versionNumStr=val[1].substring(12,15);
				if(isDouble(versionNumStr)){
					double versionNum=Double.parseDouble(versionNumStr);
					if(versionNum>=2.0){
						isSetTimeOut=true;
					}else {
						isSetTimeOut=false;
					}
					if(versionNum>=2.3){
						isSetInputPwd=true;
					}
				}else {
					// Three characters that are not numeric-looking, such as letters, turn on both
					// features.
					isSetTimeOut=true;
					isSetInputPwd=true;
				}
			} catch (Exception e) {
				// Reached when there is no ';' or X is shorter than 15 characters, which throws an
				// index exception. Also reached when the text passes isDouble but is not a number,
				// such as "1..", which makes parseDouble throw.
				isSetInputPwd=false;
				isSetTimeOut=false;
			}
		}else {
			isSetInputPwd=false;
			isSetTimeOut=false;
		}
		return result;
	}
	
	private boolean isDouble(String str) {
		if (null == str || "".equals(str)) {
			return false;
		}
		// Accepts an optional sign followed by any mix of digits and dots, so "1.2.3" passes here.
		// Such strings are then rejected by parseDouble in checkVersion.
		Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
		return pattern.matcher(str).matches();
	}

	/**
	 * 修改蓝牙名称
	 * 
	 * @return
	 */
	public String updateBtName(String newName) {
		if (isConnDevice == false) {
			return "操作失败";
		}
		String result = "";
		try {
			if (drvUpdate == null) {
				if(connectType==2){
					drvUpdate = new DrvUpdate(mChatService);
				}else {
					drvUpdate = new DrvUpdate(ftdiUsbToCom.getFtDev());
				}
			}
			result = drvUpdate.updateBtName(newName);
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "操作失败";
		}
	}

	/**
	 * 外置设备选择
	 * 
	 * @return
	 */
	public String externalDev(int extDev) {
		if (isConnDevice == false) {
			return "操作失败";
		}
		String result = "";
		try {
			if (drvUpdate == null) {
				if(connectType==2){
					drvUpdate = new DrvUpdate(mChatService);
				}else {
					drvUpdate = new DrvUpdate(ftdiUsbToCom.getFtDev());
				}
			}
			// The second argument is a fixed string that is sent with every call.
			result = drvUpdate.externalDevices(extDev, "1234ASDF");
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			return "操作失败";
		}
	}

	/**
	 * 读PSAM卡
	 * 
	 * @return
	 */
	public String readPSAMCard() {
		if (isConnDevice == false) {
			return "操作失败";
		}
		String result = "";
		// A caller that finds a read in progress gets null rather than a message, so callers have
		// to handle null.
		if (usedFlag) {
			Log4jUtil.debug(getClass(), "DeviceService:多击返回.");
			return null;
		}
		try {
			// Set inside the try, so the finally block clears it on success, on error and on every
			// return.
			usedFlag = true;

			initDrvIcCard(connectType);
			result = drvICCard.readPSAM();
		} catch (IOException e) {
			e.printStackTrace();
			 disConnect();
			// Power-up failure text. It differs from the "操作失败" returned when the link is closed.
			return "上电失败";
		} finally {
			// Runs on every exit of the read that set it.
			usedFlag = false;
		}
		return result;
	}

	/**
	 * ping访问网络
	 * 
	 * @return
	 */
	public String pingTest() {
		String result = "";
		String str = "";
		String address = pingAddress;
		try {
			// Sends four probes one second apart. waitFor blocks the calling thread until ping
			// exits, so this should not run on the Android main thread.
			Process p = Runtime.getRuntime().exec(
					"ping -c 4 -i 1 -w 1000 " + address);

			int status = p.waitFor();

			// Output is read only after ping exits with status 0, and lines are joined with CRLF.
			// A non-zero status gives the failure text, and any exception leaves the empty string.
			if (status == 0) {
				BufferedReader buf = new BufferedReader(new InputStreamReader(
						p.getInputStream()));

				while ((str = buf.readLine()) != null) {
					result += str + "\r\n";
				}
			} else {
				result = "网络连接失败！";
			}
			p.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Public static flags that setConnectState and setDisConnectState switch all together. No
	 * peripheral is probed on its own.
	 */
	public static boolean IsConId = false;
	public static boolean IsConIC = false;
	public static boolean IsConMag = false;
	public static boolean IsConPrinter = false;
	public static boolean IsConPwd = false;
	public static boolean IsConFin = false;
	
	private void setConnectState() {
		IsConId = true;
		IsConIC = true;
		IsConMag = true;
		IsConPrinter = true;
		IsConPwd = true;
		IsConFin = true;
	}
	
	private void setDisConnectState() {
		IsConId = false;
		IsConIC = false;
		IsConMag = false;
		IsConPrinter = false;
		IsConPwd = false;
		IsConFin = false;
		// Timeouts and PIN-length reads stay off until the next successful checkVersion.
		isSetTimeOut=false;
		isSetInputPwd=false;
	}

	@Override
	public boolean openPower() {
		// Reports success without doing any I/O; closePower behaves the same way.
		return true;
	}

	@Override
	public boolean closePower() {
		return true;
	}
	
	public String getMacAddr(String btBleName) {
		String addr = "";
		btName = "";
		BluetoothAdapter mBTAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// Returns "1" when the adapter is off. Returns an empty string when there is no adapter or
		// no bonded device name contains btBleName.
		if (mBTAdapter != null) {
			System.out.println("本机有蓝牙设备！");
			// Device does support Bluetooth
			if (!mBTAdapter.isEnabled()) {
				return "1";
			}
			// 在已配对设备中查找名称匹配的设备
			Set<BluetoothDevice> devices = mBTAdapter
					.getBondedDevices();

			if (devices.size() > 0) {
				for (Iterator<BluetoothDevice> iter = devices.iterator(); iter
						.hasNext();) {

					BluetoothDevice device = iter.next();
					
					System.out.println(device.getAddress());

					// Case-sensitive substring match. The first match in the set's iteration order
					// wins, and its name is stored in btName.
					if (device.getName() != null && device.getName().contains(btBleName)) {
						addr = device.getAddress();
						btName = device.getName();
						break;
					}
				}
			}
		}
		return addr;
	}

}
