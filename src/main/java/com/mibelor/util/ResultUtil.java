/*
 * Formats results as "success;" plus a value, putting "NULL" in place of a null or blank value.
 */
package com.mibelor.util;

public class ResultUtil {
	public static final String SUCCESS = "success";
	public static final String SPLIT = ";";
	public static final String NULL = "NULL";
	
	/**
	 * 处理@param result 为space，null,""情况
	 * @param result
	 * @return 
	 * String
	 */
	public static String addSuccess(String result){
		if (result == null || result.trim().equals("")) {
			result = NULL;
		}
		return SUCCESS + SPLIT + result;
	}
}
