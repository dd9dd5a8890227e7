/*
 * Drives a Bluetooth receipt printer through a printer SDK instance, sending text, one- and
 * two-dimensional barcodes and images as SDK calls plus raw command bytes built from hex strings.
 * printJSONStr is the main entry: it checks printer status, then walks the JSON object's keys and
 * sends each recognised array through setFont and printText, printBarCode, printTwobCodeJson or
 * printImage. The address constructor creates mPrinter, which openConnection must open before
 * printing; the stream constructor sets only is and os and leaves mPrinter null.
 */
package com.mibelor.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Base64;

import com.mibelor.util.CHexConver;
import com.mibelor.util.ImageToHex;
import com.mibelor.util.MyJSONObject;
import com.mibelor.util.ResultUtil;
import com.printer.sdk.Barcode;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;
import com.printer.sdk.monochrome.BitmapConvertor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetootnPrinter implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public  BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public boolean isConnDevice=false; 
	public  ImageToHex imageToHex=null;
	public String macAddr;
	public String deviceName;
	boolean usedFlag=false;
	 boolean isPrinterAlone=true;
	 boolean isConnected=false;
	
	
	PrinterInstance mPrinter;
	BluetoothDevice mDevice;
	InputStream is;
	OutputStream os;
	
	
	/**
	 * Looks the device up by MAC address on the default adapter; getRemoteDevice throws
	 * IllegalArgumentException for a malformed address.
	 */
	public BluetootnPrinter(String addr,Handler mHandler)
	{
		 mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr);
		 mPrinter=PrinterInstance.getPrinterInstance(mDevice, mHandler);
	}
	/**
	 * Only opens the socket streams; an IOException is printed and leaves is or os null.
	 */
	public BluetootnPrinter(BluetoothChatService bcs)
	{
		try {
			is=bcs.getBsocket().getInputStream();
			os=bcs.getBsocket().getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The SDK's open result is overwritten: the connection counts as open only when
	 * getCurrentStatus() then returns 0.
	 */
	public boolean openConnection()
	{
		isConnDevice = mPrinter.openConnection();
		
		if(mPrinter!=null&&mPrinter.getCurrentStatus()==0)
		{
			isConnDevice=true;
		}
		else
		{
			isConnDevice=false;
		}
		
		return isConnDevice;
	}
	
	public void closeConnection()
	{
		mPrinter.closeConnection();
		isConnDevice=false;
	}
	
	/**
	 * Each call sends the full command sequence (size, line spacing, character spacing, rotation,
	 * underline, bold, then alignment and tab), so a text entry never inherits style from the
	 * previous one.
	 */
	public  void setFont(String xsize,String ysize,String bold,String underline,String incline,String alignment,String angle,String tab,String rowSpan,String columnSpan){
		String sendData = "" ;
		
		int xsizeVal = 0 ; 
		if(!"".equals(xsize) && xsize != null) {
			// Sizes come in 1-based and go out 0-based as one decimal digit each: xsize "2" and
			// ysize "3.0" give 1 and 2, so the command is 1D2112; null or empty gives 0.
			xsizeVal =  (int)Double.valueOf(xsize).doubleValue() - 1 ; 
		}
		int ysizeVal = 0 ;
		if(!"".equals(ysize) && ysize != null) {
			ysizeVal =  (int)Double.valueOf(ysize).doubleValue() - 1 ;
		}
		
		sendData = "1D21" + xsizeVal + ysizeVal; //设置大小
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData)) ; 
		
		// rowSpan "0.5" selects 01, "1.5" selects 03, anything else 02; the chosen byte is sent
		// twice.
		String rowSpanStr = "02" ;
		if("0.5".equals(rowSpan)) {
			rowSpanStr = "01" ; 
		} else if("1.5".equals(rowSpan)) {
			rowSpanStr = "03" ;
		}
		
		sendData = "1C53" + rowSpanStr + rowSpanStr ; // 设置行间距
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData)) ; 
		
		// columnSpan "1.5" selects 09; "0.5" and every other value select 01.
		String columnSpanStr = "01" ;
		if("0.5".equals(columnSpan)) {
			columnSpanStr = "01" ; 
		} else if("1.5".equals(columnSpan)) {
			columnSpanStr = "09" ;
		}
		
		sendData = "1B33" + columnSpanStr; // 设置列间距
		
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData)) ; 
		
		// Any angle other than 90, 180 or 270, null included, sends both cancel commands so an
		// earlier rotation does not carry over.
		String angleStr = "" ;
		if("90".equals(angle)) {
		     angleStr = "1B5601"; //设置顺时针旋转90°
		} else if("180".equals(angle)) {
		    angleStr = "1B7B01"; //倒置打印
		} else if("270".equals(angle)) {
		    angleStr = "1B7B011B5601"; //倒置打印并且顺时针旋转90°
		} else {
		    angleStr = "1B56001B7B00"; //取消旋转和倒置
		}
		
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(angleStr)) ; 
		
		String underlineVal = "00" ; 
		
		// Only the exact string "true" turns underline or bold on; anything else sends 00.
		if(underline != null && underline.equals("true")) {
			underlineVal = "01";
		}
		sendData = "1C2D" + underlineVal;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData)); //设置下划线
		
		String boldVal = "00" ; 
		if(bold != null && bold.equals("true")) {
			boldVal = "01";
		}
		sendData = "1B45" + boldVal; //设置加粗
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData)); 
		setAlignment(alignment);
		setTabVal(tab);
	}
	
	/**
	 * Returns a "code;message" string for a bad status or a JSON parse error, otherwise
	 * ResultUtil's success text; the status check runs after initPrinter, so a printer with the
	 * cover open or out of paper prints nothing.
	 */
	public  String printJSONStr(String data) throws InterruptedException{
		 String result="";
		 mPrinter.initPrinter();
		int status = mPrinter.getCurrentStatus();
		switch (status) {
		case -4:
			result="-9999;打印机开盖"; return result;
		case -3:
			result="-9999;打印机纸将尽"; return result;
		case -2:
			result="-1503;打印机缺纸"; return result;
		case -1:
			result="-1505;打印机状态异常"; return result;
		}
		
		try {
			JSONObject dataJson=new MyJSONObject(data);
			// Sections print in the order the keys iterate; unknown keys are skipped, and each
			// recognised array is followed by a 300 ms pause.
			Iterator iterator = dataJson.keys();
			while (iterator.hasNext()) {
				
                    String	str=iterator.next().toString();
						if(str.equals("bitmap"))
						{ 
							JSONArray bitmapJson=dataJson.getJSONArray("bitmap"); 
							for(int i=0;i <bitmapJson.length();i++)
							{
								
								JSONObject tempJson=bitmapJson.optJSONObject(i);  
								// Each element is flattened to a string map with getString, so
								// numeric JSON values arrive as their text form.
								Map<String, String> bitmap=new HashMap<String, String>();
								Iterator it = tempJson.keys();
								while (it.hasNext()) {
									String	key=it.next().toString();
									bitmap.put(key, tempJson.getString(key));
									
								}
								
								printImage(bitmap.get("path"),bitmap.get("alignment"),bitmap.get("percent"),bitmap.get("content"));
							}
							 Thread.sleep(300);
						}
						if(str.equals("string"))
						{ 
							JSONArray strJson=dataJson.getJSONArray("string"); 
							
							for(int i=0;i <strJson.length();i++)
							{
								JSONObject tempJson=strJson.optJSONObject(i);  
								Map<String, String> strmap=new HashMap<String, String>();
								Iterator it = tempJson.keys();
								while (it.hasNext()) {
									String	key=it.next().toString();
									
									strmap.put(key, tempJson.getString(key));
									
								} 
								//打印设定
								setFont(strmap.get("xsize"),strmap.get("ysize"),strmap.get("bold"),strmap.get("underline"),strmap.get("incline"),strmap.get("alignment"),strmap.get("angle"),strmap.get("tab"),strmap.get("rowSpan"),strmap.get("columnSpan")); 
								mPrinter.printText(strmap.get("content")+"\r\n");
							}    
						   Thread.sleep(300);
						}
						    
						if(str.equals("barCode"))
						{ 
							JSONArray bCodeJson=dataJson.getJSONArray("barCode"); 
							for(int i=0;i <bCodeJson.length();i++)
							{
								JSONObject tempJson=bCodeJson.optJSONObject(i);  
								Map<String, String> strmap=new HashMap<String, String>();
								Iterator it = tempJson.keys();
								while (it.hasNext()) {
									String	key=it.next().toString();
									
									strmap.put(key, tempJson.getString(key));
									
								} 
								
								setAlignment(strmap.get("alignment"));
								  
								
								// height is multiplied by 4 and length divided by 5: height "15"
								// and length "10" give 60 and 2, the same as the defaults; a
								// non-numeric value throws NumberFormatException, which only
								// JSONException handling does not catch, so it leaves
								// printJSONStr.
								int height = 60;
								 if(strmap.get("height") != null && !strmap.get("height").equals("")){
									height = Integer.parseInt(strmap.get("height")) * 4 ; 
								 }
								
									int length = 2; 
								if(strmap.get("length") != null && !strmap.get("length").equals("")){
									length = Integer.parseInt(strmap.get("length")) / 5; 
								} 
								 
								Barcode barcode1 = new Barcode((byte) 73,length, height, 2, strmap.get("content"));
								mPrinter.printBarCode(barcode1);
							}   
							 Thread.sleep(300);
							}
						if(str.equals("twoDbarCode"))
						{ 
							JSONArray twobCodeJson=dataJson.getJSONArray("twoDbarCode"); 
							for(int i=0;i <twobCodeJson.length();i++)
							{
								JSONObject tempJson=twobCodeJson.optJSONObject(i);  
								Map<String, String> strmap=new HashMap<String, String>();
								Iterator it = tempJson.keys();
								while (it.hasNext()) {
									String	key=it.next().toString();
									
									strmap.put(key, tempJson.getString(key));
									
								} 
								
								// left goes to the tab position, not to alignment.
								printTwobCodeJson(strmap.get("content"),strmap.get("length"),strmap.get("left"));
								
							}   
							 Thread.sleep(300);
							} 
				}
			
				// A trailing blank line is printed after all sections.
				mPrinter.printText(" \r\n");  
				
			} catch (JSONException e) {
				e.printStackTrace();
				return "-1502;打印数据解析错误";
			}   
		 
		return ResultUtil.addSuccess("打印成功");
	}
	
	public void printTwobCodeJson(String content,String length,String left)
	{
		
		// Alignment is forced left so that the horizontal position comes only from the tab value.
		setAlignment("left");
		setTabVal(left);
		 
		int size = 10;
		
		if(length!=null&&!"".equals(length)){
			size=Integer.parseInt(length)/2; 
		}else{
			size=10;  
		}
				
		Barcode barcode = new Barcode((byte) 102,0,3, 6,content);
		mPrinter.printBarCode(barcode);
	}
	
	public  void printImage(String path,String alignment,String percent,String content){
       Bitmap	bitMap2 =null;
		// Inline Base64 content takes precedence over path; if neither yields a bitmap the image
		// is skipped without error.
		if(content!=null&&!"".equals(content))
		{
			 
			byte[] decode = Base64.decode(content, Base64.DEFAULT);

			bitMap2 = BitmapFactory.decodeByteArray(decode, 0, decode.length);
		}
		else if(path!=null&&!"".equals(path))
		{
			bitMap2 = getDiskBitmap(path);
		} 
		
		if(bitMap2==null) return;
		 double dbPercent = 1;
		// A null percent or "1" keeps the size; any other value must parse as a double, e.g. "0.5"
		// halves both sides.
		if(percent != null && !percent.equals("1")) {
			dbPercent = Double.valueOf(percent);
			bitMap2 = resizeImage(path, dbPercent,bitMap2);
		} else {
			System.out.println("不需压缩或放大");
		}
		
		BitmapConvertor bitmapConvertor = new BitmapConvertor(null);
		Bitmap bitMap = bitmapConvertor.convertBitmap(bitMap2);
		// paperWidth is a static SDK field, so this 576 stays set for every later use of the SDK.
		PrinterConstants.paperWidth = 576;  
		if ("middle".equals(alignment)) {
			 
			mPrinter.printImage(bitMap, PrinterConstants.PAlign.CENTER, 0, false);
			
		} else if ("right".equals(alignment)) {
			
			mPrinter.printImage(bitMap, PrinterConstants.PAlign.END, 0, false);
			
		} else {  
			
			mPrinter.printImage(bitMap, PrinterConstants.PAlign.START, 0, false);
		} 
	}
	
	/**
	 * 设置字体或图像的位置
	 * 
	 * @param align
	 * @return void
	 */
	private void setAlignment(String align)
	{
		// Null or unrecognised alignment selects 00, giving 1B6100; "middle" gives 1B6101 and
		// "right" 1B6102.
		String alignStr= "00";
		if ("middle".equals(align))
		{
			alignStr= "01";
		}
		else if ("right".equals(align))
		{
			alignStr= "02";
		}
		
		String sendData = "1B61" + alignStr ;
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));
	}
	
	private void setTabVal(String tab){
		int tabVal = 0; 
		// Null or empty tab sends nothing, leaving the previous position in effect.
		if(tab==null||"".equals(tab)) return;
		try { 
			tabVal = Integer.parseInt(tab) * 10;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		// The tab is multiplied by 10 and its decimal digits are placed in the hex string: tab "3"
		// gives 1B243000.
		String sendData = "1B24" + tabVal + "00" ; 
		
		mPrinter.sendBytesData(CHexConver.hexStringToBytes(sendData));
	}

	public int ChangeInt(byte[] bi,int start)
	{
		// Reads four bytes ending at start, with bi[start] most significant: bytes 01 00 00 00 at
		// start-3..start give 1; start must be at least 3.
		return (bi[start] & 255) << 24 | (bi[start - 1] & 255) << 16
				| (bi[start - 2] & 255) << 8 | (bi[start - 3] & 255);
	}

	public boolean isConnDevice() {
		return isConnDevice;
	} 
	
		// 将指定路径的图片取出并转换成Bitmap 
		private Bitmap getDiskBitmap(String pathString){
			Bitmap bitmap = null;
			try{
				File file = new File(pathString);
				// A missing file or any decode exception yields null, which printImage treats as
				// nothing to print.
				if(file.exists()){
					bitmap = BitmapFactory.decodeFile(pathString); 
				}
			}catch (Exception e){
				return null;
			} 
			return bitmap;
		} 	
	
	/**
	 * 修改图片大小
	 * @param path
	 * @param percent
	 * @param mBitmap
	 * @return
	 */
	public Bitmap resizeImage(String path,double percent,Bitmap mBitmap) { 
		if(mBitmap==null) return null;
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		// 设置想要的大小
		int newWidth =(int)(width*percent);
		int newHeight =(int)(height*percent);
		// 计算缩放比例
		float scaleWidth = ((float)newWidth) / width;
		float scaleHeight = ((float)newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight); 
		// 得到新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width,
				height, matrix, false); 
		// The input bitmap is recycled, so callers must use only the returned one.
		mBitmap.recycle(); 
		return resizedBitmap; 
	}	

}
