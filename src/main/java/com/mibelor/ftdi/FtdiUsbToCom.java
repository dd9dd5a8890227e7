/*
 * Finds the first FTDI USB-serial adapter through the D2XX manager, opens it at 115200 baud with 8
 * data bits, 1 stop bit and no parity, and confirms the link by sending a fixed probe and
 * expecting the same bytes back. The constructor registers a receiver for USB attach and detach
 * broadcasts. On attach it refreshes the cached device details; on detach it clears the static
 * isUsbOn flag and disconnects the BluedeviceManager given through setDs. connect() follows
 * construction, and destroy() unregisters the receiver but does not close ftDev, which
 * disConnect() does.
 */
package com.mibelor.ftdi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.mibelor.service.BluedeviceManager;
import com.mibelor.util.CHexConver;

/**
 * 连接
 *  new FtdiUsbToCom(Context) 
 * 取消
 *  destroy()
 * */

public class FtdiUsbToCom {
	/**
	 * Static, so every instance shares it: set true when getDeviceInformation finds a device, and
	 * false on detach and in destroy.
	 */
	public static boolean isUsbOn = false;
	public static final String ACTION_USB_DEVICE_DETACHED = "ACTION_USB_DEVICE_DETACHED";
	FT_Device ftDev = null;
	private Context parentContext;
	private BluedeviceManager ds;
	
	//USB发现的设备相关信息
	private volatile String devVersion = null;	//设备当前状态
	private int devIndex;
	private String serialNumber;
	private String description;
	private int location;
	private String type;
	
	private D2xxManager d2xxManager;
	
	Integer iavailable = 0;
	
	/**
	 * Throws if the D2XX manager cannot be obtained; the plug receiver stays registered on this
	 * context until destroy() unregisters it.
	 */
	public FtdiUsbToCom(Context context) throws D2xxManager.D2xxException
	{	
		d2xxManager = D2xxManager.getInstance(context);
		this.parentContext = context;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		parentContext.registerReceiver(mUsbPlugEvents, filter);
	}

	public FT_Device getFtDev() {
		return ftDev;
	}

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.e("action", action);
			if (ACTION_USB_PERMISSION.equals(action))
			{
				synchronized (this)
				{
					intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				}
			}
		}
	};

	/**
	 * Exceptions from the attach-time device scan are printed and swallowed here, so a failed scan
	 * does not escape the receiver.
	 */
	private BroadcastReceiver mUsbPlugEvents = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
			{
				Log.i("usbevent", "ACTION_USB_DEVICE_DETACHED");
				isUsbOn=false;
				
				if(ds!=null)
					ds.disConnect();
			}
			else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				try
				{
					Log.i("usbevent", "ACTION_USB_DEVICE_ATTACHED");
					getDeviceInformation();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Rebuilds the D2XX device list and caches the serial number, description, location, id and a
	 * type label of entry 0 only; returns true when at least one device is present.
	 */
	public boolean getDeviceInformation() throws InterruptedException
	{
		boolean result = false;
		int devCount = 0;
		//检测产品个数
		devCount = d2xxManager.createDeviceInfoList(parentContext);
		Log.i("FtdiModeControl", "Device number = " + Integer.toString(devCount));
		// 如果存在多个设备，只取第一个
		if (devCount > 0)
		{
			D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[devCount];
			//用来读取USB设备的各种信息
			d2xxManager.getDeviceInfoList(devCount, deviceList);			
			serialNumber = deviceList[0].serialNumber;
			description = deviceList[0].description;
			location = deviceList[0].location;
			devIndex = deviceList[0].id;
			// 参考FT_DEVICE结构体定义
			switch (deviceList[0].type)
			{
			case 0:
				type = "FT232B device";
				break;
			case 1:
				type = "FT8U232AM device";
				break;
			case 3:
				type = "Unknown device";
				break;
			case 4:
				type = "FT2232 device";
				break;
			case 5:
				type = "FT232R device";
				break;
			case 6:
				type = "FT2232H device";
				break;
			case 7:
				type = "FT4232H device";
				break;
			case 8:
				type = "FT232H device";
				break;
			case 9:
				type = "FTDI X_SERIES";
				break;
			default:
				type = "FT232B device";
				break;
			}
			result = true;
			isUsbOn=true;
			
		}
		else
		{
			// With no device only these three fields are cleared; devIndex, location and isUsbOn
			// keep their old values, and connect() reads the null serialNumber as "no device".
			serialNumber = null;
			description = null;
			type = null;
			result = false;
		}
		return result;
	}

	//连接
	public boolean connect()
	{
		try
		{
			getDeviceInformation();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}
		if (serialNumber == null)
			return false;

		// A handle left from an earlier connect is closed before reopening, so one instance holds
		// at most one open handle.
		if (ftDev != null)
			ftDev.close();
		ftDev = d2xxManager.openByIndex(parentContext, devIndex);
		
		if(ftDev!=null)
			setArgs();
		if (ftDev != null && ftDev.isOpen())
		{	
			// A reply left by an earlier attempt's probe must not count for this one.
			devVersion = null;
			//读取状态
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						// The probe runs on its own thread and hands its reply back only through
						// the volatile devVersion, which the caller reads after its wait.
						IsAdapter is = new IsAdapter(ftDev);
						OsAdapter os = new OsAdapter(ftDev);
				        String str = "7E25FFFFFFFF";
				        os.write(CHexConver.hexStringToBytes(str));
				        // Six bytes are read to match the six-byte probe; the reply passes only if
				        // its hex text starts with 7E25FFFFFFFF, the same bytes that were sent.
				        byte[] result = new byte[6];
						is.read(result);
						
						devVersion = CHexConver.byte2HexStr(result);
				        System.out.println("获取外设状态：" + devVersion);
					} catch(Exception e) {
						e.printStackTrace();
						System.out.println("readVersion end");
					}
				}
			}).start();
			
			try {
				// Fixed wait: a reply arriving after 300 ms leaves devVersion null at the check,
				// so connect returns false although the port stays open.
				Thread.sleep(300);	// 延迟0.3秒，等待读取状态的线程返回结果后再判断设备状态
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(devVersion!=null&&devVersion.startsWith("7E25FFFFFFFF"))
			{
				// Cleared on success so a later connect cannot pass on this reply.
				devVersion = null;
				return true;
			}
			else
				return false;
		}
		else
		{
			return false;
		}
	}

	//断开连接
	public void disConnect()
	{
		if (ftDev != null)
			ftDev.close();
	}

	//设置属性
	private void setArgs()
	{
		// Mode 0 resets the bit mode so the chip works as a plain UART before the line settings
		// are applied.
		ftDev.setBitMode((byte) 0, (byte) 0);
		ftDev.setBaudRate(115200);	//	波特率115200
		
		//数据位=8
		//停止位=1
		//奇偶校验=0
		ftDev.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);

		//流控
		ftDev.setFlowControl((short) 0, (byte) 0x0b, (byte) 0x0d);
	}

	private void sendData(String str)
	{
		if (ftDev != null&&ftDev.isOpen())
		{
		    ftDev.setLatencyTimer((byte) 16);
		    
		    byte[] OutData=CHexConver.hexStringToBytes(str);
		    ftDev.write(OutData);
		}
		else{
			Log.e("j2xx", "SendData: device not open");
		}
	}


	public void destroy()
	{
		// Android throws if the receiver is unregistered twice, so destroy must run once per
		// instance.
		parentContext.unregisterReceiver(mUsbPlugEvents);
		if(ds!=null)
			ds.disConnect();
		isUsbOn=false;
	}


	public void setDs(BluedeviceManager ds) {
		this.ds=ds;
		
	}
}
