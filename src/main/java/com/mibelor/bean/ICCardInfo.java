/*
 * Carries what an IC card read yields as strings: holder and credential fields, tracks one and
 * two, the balance figures, validity, serial and read type, alongside the result, code and message
 * held by BaseStateBean. Every field starts null, and each setter stores its argument as given
 * with no parsing or checks.
 */
package com.mibelor.bean;

/**
 * Outcome and card data share one object, so a failed read can still yield a bean whose card
 * fields stay null.
 */
public class ICCardInfo extends BaseStateBean {

	private String id;

	private String cardholderName;

	private String credentialType;

	private String idNumber;

	private String track1;

	private String track2;

	private String accountBalance;

	private String balanceCap;

	private String validity;

	private String serial;

	private String readType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	public String getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(String credentialType) {
		this.credentialType = credentialType;
	}

	public String getIdNumber() {
		return idNumber;
	}

	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}

	public String getTrack1() {
		return track1;
	}

	public void setTrack1(String track1) {
		this.track1 = track1;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getAccountBalance() {
		return accountBalance;
	}

	public void setAccountBalance(String accountBalance) {
		this.accountBalance = accountBalance;
	}

	public String getBalanceCap() {
		return balanceCap;
	}

	public void setBalanceCap(String balanceCap) {
		this.balanceCap = balanceCap;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getReadType() {
		return readType;
	}

	public void setReadType(String readType) {
		this.readType = readType;
	}
}
