/*
 * Parcelable holder for a card number and three magnetic track strings, carried in a Bundle.
 * writeToParcel and the Parcel constructor must keep the same order (card number, then tracks one,
 * two, three); changing either side alone shifts values into the wrong fields.
 */
package com.mibelor.hbnx.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BankCardInfoBean implements Parcelable {

	public String cardNo;
	public String oneMagneticTrack;
	public String twoMagneticTrack;
	public String threeMagneticTrack;

	public BankCardInfoBean() {
	}

	protected BankCardInfoBean(Parcel in) {
		cardNo = in.readString();
		oneMagneticTrack = in.readString();
		twoMagneticTrack = in.readString();
		threeMagneticTrack = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cardNo);
		dest.writeString(oneMagneticTrack);
		dest.writeString(twoMagneticTrack);
		dest.writeString(threeMagneticTrack);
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
