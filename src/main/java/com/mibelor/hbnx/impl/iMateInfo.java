/*
 * Runs one card-reader or peripheral operation, chosen by the Operate value given at construction,
 * on a background thread and reports the outcome as a Bundle through iMateCallback. startImate
 * spawns a thread that calls start, which switches on that value and drives the shared static
 * BluedeviceManager. Each read operation first goes through connCheck, which reports its own error
 * when the manager's static connection flag is false. Failures become STATUS codes, either through
 * checkError for result beans or through the "-0000"/"success" prefix of returned strings.
 */
package com.mibelor.hbnx.impl;

import android.content.Context;
import android.os.Bundle;

import com.mibelor.bean.BaseStateBean;
import com.mibelor.bean.ICCardInfo;
import com.mibelor.bean.IDCardBean;
import com.mibelor.bean.MagCardInfo;
import com.mibelor.hbnx.bean.BankCardInfoBean;
import com.mibelor.hbnx.bean.IdentityInfoBean;
import com.mibelor.service.BluedeviceManager;
import com.mibelor.service.DrvPinPad;

public class iMateInfo {
	
	/**
	 * Milliseconds, 10000 by default, passed to every blocking reader call: readIDCardInfo,
	 * readICCardInfo, readMAGCard, getPin and readWeiErFinger.
	 */
	private int timeOut = 10 * 1000;
	
	/**
	 * One manager shared by all instances, so a link opened by a BLUETOOTH_LINK_STATUS run is seen
	 * by later READ_* instances through BluedeviceManager.isConnDevice.
	 */
	private static BluedeviceManager bm = BluedeviceManager.getInstance();
	private iMateCallback iMateCallback;
	/**
	 * Fixed at construction; each call to start performs only this one operation.
	 */
	private Operate type;
	
	//蓝牙连接状态
	static final int MSG_CONNED = 0; //连接成功
	static final int MSG_CONNING = 1;  //连接中
	static final int MSG_NOCONN = 2;  //连接断开
	static final int MSG_CANT=3;  //不能连接
	
	 /** Key */
	public static final String TYPE = "TYPE";
	public static final String STATUS = "STATUS";
	public static final String MESSAGE = "message";
	public static final String CARDNUM = "CardNum";
	public static final String REGION = "55Region";
	/**
	 * Holds a Parcelable: IdentityInfoBean for ID cards, BankCardInfoBean for magnetic stripe
	 * cards.
	 */
	public static final String DATA = "data"; // body
	//指纹类型
	static final int FingerSuccess=0;//输入成功
    static final int FingerFail=1;//能否改版，强度太弱
    //设备名称
    public static final String NAME="name";     
	
	public iMateInfo(Context ctx,Operate type,iMateCallback iMateCallback) {
		this.type=type;
		this.iMateCallback=iMateCallback;
	}
	
	/**
	 * 超时时间设置
	 * @param timeOut
	 */
	public void settimeOut(int timeOut){
		// Read when the worker makes its device call, so set it before startImate.
		this.timeOut = timeOut;
	}
	
	//发出的指令的不同接口
	public static enum Operate {
		DISCON_BLUETOOTH, // 断开蓝牙连接
		BLUETOOTH_LINK_STATUS, // 获取蓝牙連接状態
		READ_IDENTITY, // 读取身份证
		READ_IC_CARD, // 读取IC卡
		READ_MAGNETISM, // 读取磁条卡
		READ_PASSWORD, // 读取数字键盘数据
		FINGERPRINTEROLL, //读取指纹
		GET_SERVICE_NAME //获取供应商名称
	}
	/**
	 * Returns at once; callbacks then arrive on the new worker thread, not the caller's, so
	 * Android UI code must post back to the main thread before touching views.
	 */
	public void startImate() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				start();
			}
		}).start();
	}

	private void start(){
		// The read cases replace this with a fresh Bundle, so every callback gets a payload of its
		// own.
		Bundle bundle = new Bundle();
		switch(type){
		case DISCON_BLUETOOTH: // 断开蓝牙连接
			bm.disConnect();
			bundle.putString(MESSAGE, "连接已断开");
			iMateCallback.onSucceed(bundle);
			break;
		case BLUETOOTH_LINK_STATUS: //获取蓝牙連接状態
			String macAddr = bm.getMacAddr("GEIT");
			// An empty address ends the case with an error; otherwise it is stored on the manager
			// before any connect attempt.
			if(macAddr.equals("")){
				bundle.putString(MESSAGE,"未找到外设");
				bundle.putString(STATUS,"JNNS0000003");
				iMateCallback.onError(bundle);
				break;
			}
			bm.macAddr = macAddr;
			if(!BluedeviceManager.isConnDevice){
				// Only a return of 0 counts as connected; any other value is reported as MSG_CANT
				// with onError.
				int re = bm.connBlueTooth();
				if(re == 0){
					bundle.putInt(TYPE, MSG_CONNED); // 已经连接上
					bundle.putString(STATUS, "JNNS0000000");
					iMateCallback.onSucceed(bundle);
				}else{
					bundle.putInt(TYPE, MSG_CANT); // 不能连接
					bundle.putString(STATUS, "JNNS0000003");
					iMateCallback.onError(bundle);
				}
			}else{
				bundle.putInt(TYPE, MSG_CONNED); // 已经连接上
				bundle.putString(STATUS, "JNNS0000000");
				iMateCallback.onSucceed(bundle);
			}
			break;
		case READ_IDENTITY: //读取身份证
			bundle = new Bundle();
			// connCheck has already sent onError, so breaking here avoids a second callback.
			if(!connCheck(bundle))break;
			IDCardBean idCardBean = bm.readIDCardInfo(timeOut);
			if(idCardBean.getResult()){
				IdentityInfoBean identityInfoBean = new IdentityInfoBean();
				identityInfoBean.beginDate = idCardBean.getValidDateBegin();
				identityInfoBean.birthday = idCardBean.getBirthday();
				identityInfoBean.endDate = idCardBean.getValidDateEnd();
				identityInfoBean.fullName = idCardBean.getName();
				identityInfoBean.icon = idCardBean.getIdpic();
				identityInfoBean.idAddr = idCardBean.getAddress();
				identityInfoBean.idNo = idCardBean.getIdNumber();
				identityInfoBean.idOrg = idCardBean.getIssuer();
				identityInfoBean.nation = idCardBean.getNation();
				identityInfoBean.sex = idCardBean.getSex();
				bundle.putParcelable(DATA, identityInfoBean);
				bundle.putString(STATUS, "JNNS0000000");
				iMateCallback.onSucceed(bundle);
			}else{
				checkError(idCardBean, bundle);
				iMateCallback.onError(bundle);
			}
			break;
		case READ_IC_CARD: // 读取IC卡
			bundle = new Bundle();
			if(!connCheck(bundle))break;
			ICCardInfo icInfo = bm.readICCardInfo(2, "A000000333010101", "ABCDEFGHIJ", timeOut);
			if(icInfo.getResult()){
				bundle.putString(STATUS, "JNNS0000000");
				// Only the card number from the IC read is returned, under CARDNUM.
				bundle.putString(CARDNUM, icInfo.getId());
				iMateCallback.onSucceed(bundle);
			}else{
				checkError(icInfo, bundle);
				iMateCallback.onError(bundle);
			}
			break;
		case READ_MAGNETISM: // 读取磁条卡
			bundle = new Bundle();
			if(!connCheck(bundle))break;
			MagCardInfo magCardInfo = bm.readMAGCard(timeOut);
			if(magCardInfo.getResult()){
				BankCardInfoBean bankCardInfoBean = new BankCardInfoBean();
				bankCardInfoBean.cardNo = magCardInfo.getId();
				bankCardInfoBean.oneMagneticTrack = magCardInfo.getTrack1();
				bankCardInfoBean.twoMagneticTrack = magCardInfo.getTrack2();
				bankCardInfoBean.threeMagneticTrack = magCardInfo.getTrack3();
				bundle.putParcelable(DATA, bankCardInfoBean);
				bundle.putString(STATUS, "JNNS0000000");
				iMateCallback.onSucceed(bundle);
			}else{
				checkError(magCardInfo, bundle);
				iMateCallback.onError(bundle);
			}
			break;
		case READ_PASSWORD: // 读取数字键盘数据
			bundle = new Bundle();
			if(!connCheck(bundle))break;
			// The one-element array lets the anonymous thread pass its result back, since a
			// captured local must be final.
			final String[] pin = new String[1];
			Thread reader = new Thread(new Runnable() {
				public void run() {
					pin[0] = bm.getPin(6, timeOut);
				}
			});
			reader.start();
			// Firmware 2.3 and later sends each key before the reply, and the PIN pad waits until
			// they are read.
			while (reader.isAlive()) {
				// While the reader runs, key lengths are drained whenever both static flags are
				// set; otherwise the loop waits up to 50 ms on the reader and checks again.
				if (BluedeviceManager.isSetInputPwd && DrvPinPad.isInputPwd) {
					bm.getInputPwdLen();
				} else {
					try {
						reader.join(50);
					} catch (InterruptedException e) {
						// An interrupt is only logged, so the loop still waits until the reader
						// thread ends.
						e.printStackTrace();
					}
				}
			}
			String result = pin[0];
			// Reply convention: "-0000" gives JNNS0000003, "success;X" puts the text after the
			// first ';' under "password" (e.g. "success;123456" gives "123456"), anything else is
			// returned whole as MESSAGE with JNNS0000001.
			if(result.startsWith("-0000")){
				bundle.putString(STATUS, "JNNS0000003");
				iMateCallback.onError(bundle);
			}else if(result.startsWith("success")){
				bundle.putString("password", result.split(";")[1]);
				bundle.putString(STATUS, "JNNS0000000");
				iMateCallback.onSucceed(bundle);
			}else{
				bundle.putString(MESSAGE, result);
				bundle.putString(STATUS, "JNNS0000001");
				iMateCallback.onError(bundle);
			}
			break;
		case FINGERPRINTEROLL: //读取指纹
			bundle = new Bundle();
			if(!connCheck(bundle))break;
			// Same prefix convention as the PIN reply; the part after the first ';' goes under
			// "key".
			String re = bm.readWeiErFinger(timeOut);
			if(re.startsWith("-0000")){
				bundle.putString(STATUS, "JNNS0000003");
				iMateCallback.onError(bundle);
			}else if(re.startsWith("success")){
				bundle.putString("key", re.split(";")[1]);
				bundle.putString(STATUS, "JNNS0000000");
				iMateCallback.onSucceed(bundle);
			}else{
				bundle.putString(MESSAGE, re);
				bundle.putString(STATUS, "JNNS0000001");
				iMateCallback.onError(bundle);
			}
			break;
		case GET_SERVICE_NAME: //获取供应商名称
			bundle = new Bundle();
			if(!connCheck(bundle))break;
			// A fixed name; nothing is asked of the device beyond the connection check.
			bundle.putString(NAME, "示例--(EX)");
			bundle.putString(STATUS, "JNNS0000000");
			iMateCallback.onSucceed(bundle);
			break;
		}
		
		
	}
	
	private void checkError(BaseStateBean bean,Bundle bundle){
		// Sets only STATUS, no MESSAGE: "-0000" maps to JNNS0000003 (the same code connCheck
		// uses), "-1005" to JNNS0000002, any other code to JNNS0000001.
		if(bean.getCode().equals("-0000"))
			bundle.putString(STATUS, "JNNS0000003");
		else if(bean.getCode().equals("-1005"))
			bundle.putString(STATUS, "JNNS0000002");
		else
			bundle.putString(STATUS, "JNNS0000001");
	}

	/**
	 * Every case in start that returns normally ends in exactly one call to one of these methods,
	 * made on the worker thread.
	 */
	public static interface iMateCallback {

		public void onSucceed(Bundle bundle);

		public void onError(Bundle bundle);
	}

	
	/**
	 * Returns the connection flag; when it is false, this method fills TYPE, MESSAGE and STATUS
	 * and calls onError itself, so the caller must only stop.
	 */
	private boolean connCheck(Bundle bundle){
		if(!BluedeviceManager.isConnDevice){
			bundle.putInt(TYPE, MSG_CANT); // 不能连接
			bundle.putString(MESSAGE, "蓝牙未连接，请先连接设备!");
			bundle.putString(STATUS, "JNNS0000003");
			iMateCallback.onError(bundle);
		}
		return BluedeviceManager.isConnDevice;
	}
	public static enum Finger//输入方式类型
    {
    	FINGER_INIT_INPUT,//初始化指纹输入
    	FINGER_INPUT,//新增指纹输入
    	FINGER_VERIFY_INPUT,//校验指纹输入
    	FINGER_GET_INPUT,//获取指纹输入   
    }
	public void setFingerType(int type){
		
	}
	public int PutMkey(String subkey1,String subkey2){
		
		return 0;
	}
			public int setWkeyName(String keyname) {
				return 0;
			}
			
			public int PutEWkey(String EWkey,String check) {
				return 0;
			}
			
			public int sutAccout(String strAccout){
				return 0;
			}
}
