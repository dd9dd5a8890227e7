/*
 * Writes Android debug log entries tagged with the caller's class name.
 */
package com.mibelor.util;

import android.util.Log;

/** 
 * Log4j类
 * @category 在系统中写log时使用的类
 */
public class Log4jUtil {

	public static void debug(Class<?> cls, String info) {
		Log.d(cls.getName(), "gg:"+info);
	}
	
	
	
}
