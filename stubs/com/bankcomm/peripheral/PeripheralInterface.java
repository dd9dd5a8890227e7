/*
 * Stand-in for the bank host app's peripheral API (not this product's code): the interface that a
 * teller peripheral implements for the host.
 */
package com.bankcomm.peripheral;

import android.graphics.Bitmap;

public interface PeripheralInterface {

	int connectDevice(int connectMode);

	void disConnectDevice();

	void getCodeName(PeripheralCallback callback);

	void setCodeName(String codeName, PeripheralCallback callback, int timeOut);

	void getSerialNo(PeripheralCallback callback, int timeOut);

	void getPublicKey(PeripheralCallback callback, int cipherTpye, int timeOut);

	void loadMainKey(PeripheralCallback callback, byte[] content, int code, int cipherTpye, int timeOut);

	void loadWorkKey(PeripheralCallback callback, byte[] content, int mainKeyCode, int workKeyCode, int cipherTpye, int timeOut);

	void getPinNew(int inPutLength, int inPutTime, String bankCardNo, PeripheralCallback callback, int cipherTpye,
			int workKeyCode, int isCipher, int timeOut);

	void getPin(int inputTimes, String bankCardNo, PeripheralCallback callback, int cipherTpye, int timeOut);

	int validateARPC(int ICtype, String content, String script, int authflag, PeripheralCallback callback, int timeout);

	void printDataBitmap(Bitmap bitmap, PeripheralCallback callback);

	void printDataString(String jsonStr, PeripheralCallback callback);

	void extendMethod(String arg0, String arg1, String arg2, String arg3, String arg4, PeripheralCallback callback, int timeout);

	void extendMethod2(String arg0, String arg1, String arg2, String arg3, String arg4, PeripheralCallback callback, int timeout);

	void ReadBankCardInfo(int readMode, PeripheralCallback callback, int timeOut);

	void ReadIcCardTags(int readMode, EmvOptions options, PeripheralCallback callback, int timeOut);

	void ReadIDCardInfo(PeripheralCallback callback, int timeOut);

	void getFingerCode(PeripheralCallback callback, int timeOut);

	void captureFingerCode(PeripheralCallback callback, int timeOut);

	void getSignaturePhoto(String signPhotoName, String signPhotoUrl, PeripheralCallback callback, int timeOut);

	void cancelOperation();
}
