/*
 * Stand-in for the bank host app's peripheral API (not this product's code): the bank card bean that
 * GeitPeripheral fills and hands to the host in a Bundle.
 */
package com.bankcomm.peripheral;

import android.os.Parcel;
import android.os.Parcelable;

public class BankCardInfoBean implements Parcelable {

	public String cardNo;
	public String userName;
	public String credentialType;
	public String documentNumber;
	public String accountBalance;
	public String balanceCap;
	public String expDate;
	public String serialNumber;
	public String track1Data;
	public String track2Data;
	public String track3Data;
	public int readMode;

	public BankCardInfoBean() {
	}

	protected BankCardInfoBean(Parcel in) {
		cardNo = in.readString();
		userName = in.readString();
		credentialType = in.readString();
		documentNumber = in.readString();
		accountBalance = in.readString();
		balanceCap = in.readString();
		expDate = in.readString();
		serialNumber = in.readString();
		track1Data = in.readString();
		track2Data = in.readString();
		track3Data = in.readString();
		readMode = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNo);
		dest.writeString(userName);
		dest.writeString(credentialType);
		dest.writeString(documentNumber);
		dest.writeString(accountBalance);
		dest.writeString(balanceCap);
		dest.writeString(expDate);
		dest.writeString(serialNumber);
		dest.writeString(track1Data);
		dest.writeString(track2Data);
		dest.writeString(track3Data);
		dest.writeInt(readMode);
	}

	public static final Creator<BankCardInfoBean> CREATOR = new Creator<BankCardInfoBean>() {
		@Override
		public BankCardInfoBean createFromParcel(Parcel in) {
			return new BankCardInfoBean(in);
		}

		@Override
		public BankCardInfoBean[] newArray(int size) {
			return new BankCardInfoBean[size];
		}
	};
}
