/*
 * Wraps a native fingerprint-reader library behind methods that each return a two-element string
 * array of status code and message. Each public wrapper first checks the static load flag, then
 * calls FindUSBdevice, then passes the shared fd field to a native call. FindUSBdevice runs a root
 * shell to change ownership and mode of a device node. The fd field is set only by the USB
 * broadcast receiver after a device is opened, so until then every native call gets 0. Failures
 * come back as fixed code and message pairs, not as thrown exceptions.
 */
package com.zenvozo.finger;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;

@SuppressLint("NewApi")
public class FigDriverV22 {
	private static final  String TAG = "FingerReader";
	/**
	 * Descriptor of the opened USB connection, handed to every native device call; it stays 0
	 * until mUsbReceiver opens a device.
	 */
	private int fd = 0;
	/**
	 * The wrappers treat element 0 of these arrays as the status, where "0" means success, and
	 * element 1 as the payload or message.
	 */
	native public String[] getVersion(int fd, int timeout);

	native public String[] getTemplate(int fd, int timeout);

	native public String[] getFeature(int fd, int timeout);

	native public String[] fpVerify(int fd, String template, String feature, int threshold);

	native public String[] getImage(int fd, int timeout);

	native public String[] getImmediateGetImage(int fd);

	native public String[] checkFinger(int fd);

	native public String[] gatherEnroll(int fd, int index, int timeout);

	native public String[] SynEnroll(int fd, int gatherNum);

	native public int FPIFpMatch(String template, String feature, int level);

	native public int FPISaveBMP(String os, byte[] in);

	private UsbManager mManager;

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private Context context;

	private UsbDeviceConnection mDeviceConnection;

	public Handler handler;

	public FigDriverV22(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// Resetting the static isRoot here means that after any new instance is built, the next
		// FindUSBdevice call runs the su sequence again, for all instances.
		isRoot = 0;
	}

	public FigDriverV22(Context context) {
		this.context = context;
		isRoot = 0;
	}

	public FigDriverV22() {
		isRoot = 0;
	}
	
	/**
	 * Shared by all instances: 1 once the su sequence has finished without an exception, 0
	 * otherwise.
	 */
	private static int isRoot = 0;
	/**
	 * Always returns 0, whatever happens. Exceptions are swallowed and leave isRoot at 0, so a
	 * failed attempt is retried on the next call, while a successful one is skipped from then on.
	 */
	public int FindUSBdevice() {
		Process root = null;
		DataOutputStream getroot = null;

		try {
			if (isRoot == 0) {
				root = Runtime.getRuntime().exec("su");
				getroot = new DataOutputStream(root.getOutputStream());
				// Commands go to the su shell's standard input: ownership passes to this app's
				// uid, and mode 600 limits access to that owner.
				getroot.writeBytes("chown " + android.os.Process.myUid() + " /dev/block/sda\n");
				getroot.writeBytes("chmod 600 /dev/block/sda\n");
				// The exit line ends the shell, so waitFor below can return.
				getroot.writeBytes("exit\n");
				getroot.flush();
				getroot.close();
				root.waitFor();
				root.destroy();
				// Reached only if the process was started, fed and waited on without an exception.
				isRoot = 1;
			}
		} catch (Exception e) {
		}

		return 0;
	}

	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "mUsbReceiver" + fd);
			Log.i(TAG, "mUsbReceiver" + intent.getAction());
			if (intent.getAction().equals(ACTION_USB_PERMISSION)||intent.getAction().equals(
					UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				// The flag defaults to false when the extra is absent, so any matching intent
				// without it is ignored.
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (permission) {
					UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
					// If openDevice returns null, fd keeps its previous value.
					mDeviceConnection = mManager.openDevice(dev);
					if (mDeviceConnection != null) {
						fd = mDeviceConnection.getFileDescriptor();
						Log.i(TAG, "mUsbReceiver" + fd);
					}
					Log.i(TAG, "mUsbReceiver");
				}
			}
		}
	};

	/**
	 * 0 after System.loadLibrary succeeds, 1 if it threw; each wrapper checks it before touching
	 * native code.
	 */
	private static int isLoadOK ;
	static {
			String strLibPath = "";
			try {
				isLoadOK = 0;
				System.loadLibrary("FPDriver_WL");
			} catch (Throwable ex) {
				isLoadOK = 1;
				Log.e(TAG, "load library {" + strLibPath + "} fail");
				Log.e(TAG, ex.toString());
			}
		}
	/**
	 * Uses code DRV0000006 when the library is not loaded and DRV0000007 for the other failures.
	 * The version query is given a timeout of 1000.
	 */
	public String[] getFpVersion() {

		if (isLoadOK != 0) {
			String[] arrRet = new String[2];
			arrRet[0] = "DRV0000006";
			arrRet[1] = "找不到动态链接库";

			return arrRet;
		}

		try {
			int iret = FindUSBdevice();

			if (iret != 0) {
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			} else {
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}

			if (iret == 0) {
				return getVersion(fd, 1000);
			}

			String[] arrRet = new String[2];
			arrRet[0] = "DRV0000007";
			arrRet[1] = "未识别到指纹设备";
			return arrRet;
		} catch (Throwable ex) {
			String[] arrRet = new String[2];
			arrRet[0] = "DRV0000007";
			arrRet[1] = "动态链接库加载错误";
			return arrRet;
		}
	}

	/**
	 * strTimeout must parse as an int. For example, "abc" throws NumberFormatException, which the
	 * Throwable handler turns into code "1". On success only the first two native elements are
	 * copied out; on failure the native array is returned unchanged.
	 */
	public String[] registerFinger(String strTimeout) {

		if (isLoadOK != 0) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "找不到动态链接库";
			return arrRet;
		}

		try {
			int iret = FindUSBdevice();

			if (iret == 0) {
				String[] arrRet = getTemplate(fd, Integer.parseInt(strTimeout));
				if (arrRet[0].equals("0")) {
					String[] arr = new String[2];
					arr[0] = arrRet[0];
					arr[1] = arrRet[1];
					return arr;
				} else {
					return arrRet;
				}
			}

			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "未识别到指纹设备";
			return arrRet;
		} catch (Throwable ex) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "动态链接库加载错误";
			return arrRet;
		}
	}

	/**
	 * Same flow as registerFinger, but it reads a feature through getFeature instead of a
	 * template.
	 */
	public String[] readFinger(String strTimeout) {

		if (isLoadOK != 0) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "找不到动态链接库";
			return arrRet;
		}

		try {
			int iret = FindUSBdevice();

			if (iret != 0) {
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			} else {
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}
			if (iret == 0) {
				String[] arrRet = getFeature(fd, Integer.parseInt(strTimeout));
				if (arrRet[0].equals("0")) {
					String[] arr = new String[2];
					arr[0] = arrRet[0];
					arr[1] = arrRet[1];
					return arr;
				} else {
					return arrRet;
				}
			}

			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "未识别到指纹设备";
			return arrRet;
		} catch (Throwable ex) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "动态链接库加载错误";
			return arrRet;
		}
	}

	/**
	 * nIndex is passed to gatherEnroll as the sample index, with the parsed timeout; the result is
	 * trimmed to two elements only on status "0".
	 */
	public String[] synReadFinger(int nIndex, String strTimeout) {

		if (isLoadOK != 0) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "找不到动态链接库";
			return arrRet;
		}

		try {
			int iret = FindUSBdevice();

			if (iret != 0) {
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			} else {
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}
			if (iret == 0) {
				String[] arrRet = gatherEnroll(fd, nIndex, Integer.parseInt(strTimeout));
				if (arrRet[0].equals("0")) {
					String[] arr = new String[2];
					arr[0] = arrRet[0];
					arr[1] = arrRet[1];
					return arr;
				} else {
					return arrRet;
				}
			}

			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "未识别到指纹设备";
			return arrRet;
		} catch (Throwable ex) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "找不到动态链接库";
			return arrRet;
		}
	}

	/**
	 * Calls SynEnroll with nGatherNum and no timeout. Status "0" is trimmed to two elements; any
	 * other status is returned as the native array.
	 */
	public String[] synEnrollFinger(int nGatherNum) {

		if (isLoadOK != 0) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "找不到动态链接库";
			return arrRet;
		}

		try {
			int iret = FindUSBdevice();

			if (iret != 0) {
				Log.e(TAG, "FindUSBdevice {" + fd + "} fail");
			} else {
				Log.e(TAG, "FindUSBdevice {" + fd + "} ok");
			}

			if (iret == 0) {
				String[] arrRet = SynEnroll(fd, nGatherNum);
				if (arrRet[0].equals("0")) {
					String[] arr = new String[2];
					arr[0] = arrRet[0];
					arr[1] = arrRet[1];
					return arr;
				} else {
					return arrRet;
				}
			}

			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "找不到动态链接库";
			return arrRet;
		} catch (Throwable ex) {
			String[] arrRet = new String[2];
			arrRet[0] = "1";
			arrRet[1] = "找不到动态链接库";
			return arrRet;
		}
	}
}
