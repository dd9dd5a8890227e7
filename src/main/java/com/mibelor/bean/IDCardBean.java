/*
 * Holds an ID card's text fields, its picture as a source string, raw bytes and a decoded Bitmap,
 * and finger data, alongside BaseStateBean's result, code and message. Setters store references as
 * given with no copying or checks, so changes a caller makes to a byte array after passing it show
 * through the bean.
 */
package com.mibelor.bean;

import android.graphics.Bitmap;

public class IDCardBean extends BaseStateBean {

	private String name;

	private String sex;

	private String nation;

	private String birthday;

	private String address;

	private String idNumber;

	private String issuer;

	private String validDateBegin;

	private String validDateEnd;

	private String picsrc;

	private byte[] photo;

	private Bitmap idpic;

	private byte[] fingerData;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getNation() {
		return nation;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getValidDateBegin() {
		return validDateBegin;
	}

	public void setValidDateBegin(String validDateBegin) {
		this.validDateBegin = validDateBegin;
	}

	public String getValidDateEnd() {
		return validDateEnd;
	}

	public void setValidDateEnd(String validDateEnd) {
		this.validDateEnd = validDateEnd;
	}

	public void setPicsrc(String picsrc) {
		this.picsrc = picsrc;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	/**
	 * Returns the same Bitmap object that was set, not a copy.
	 */
	public Bitmap getIdpic() {
		return idpic;
	}

	public void setIdpic(Bitmap idpic) {
		this.idpic = idpic;
	}

	public byte[] getFingerData() {
		return fingerData;
	}
}
