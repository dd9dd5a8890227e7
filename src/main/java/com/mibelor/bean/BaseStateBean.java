package com.mibelor.bean;

/**
 * Outcome of a device call: result, a code such as "-0000" and a message.
 */
public class BaseStateBean {

	private boolean result;

	private String code;

	private String resultMsg;

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
