/*
 * Stand-in for the bank host app's peripheral API (not this product's code): the identity card bean that
 * GeitPeripheral fills and hands to the host in a Bundle.
 */
package com.bankcomm.peripheral;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class IdentityInfoBean implements Parcelable {

	public String fullName;
	public String gender;
	public String nation;
	public String birthday;
	public String address;
	public String additionaAddress;
	public String identityCardNumber;
	public String organization;
	public String effectiveDate;
	public String expDate;
	public Bitmap photo;
	public byte[] fingerData;

	public IdentityInfoBean() {
	}

	protected IdentityInfoBean(Parcel in) {
		fullName = in.readString();
		gender = in.readString();
		nation = in.readString();
		birthday = in.readString();
		address = in.readString();
		additionaAddress = in.readString();
		identityCardNumber = in.readString();
		organization = in.readString();
		effectiveDate = in.readString();
		expDate = in.readString();
		photo = in.readParcelable(Bitmap.class.getClassLoader());
		fingerData = in.createByteArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fullName);
		dest.writeString(gender);
		dest.writeString(nation);
		dest.writeString(birthday);
		dest.writeString(address);
		dest.writeString(additionaAddress);
		dest.writeString(identityCardNumber);
		dest.writeString(organization);
		dest.writeString(effectiveDate);
		dest.writeString(expDate);
		dest.writeParcelable(photo, flags);
		dest.writeByteArray(fingerData);
	}

	public static final Creator<IdentityInfoBean> CREATOR = new Creator<IdentityInfoBean>() {
		@Override
		public IdentityInfoBean createFromParcel(Parcel in) {
			return new IdentityInfoBean(in);
		}

		@Override
		public IdentityInfoBean[] newArray(int size) {
			return new IdentityInfoBean[size];
		}
	};
}
