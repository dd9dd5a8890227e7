/*
 * Parcelable holder for ID card data: nine strings and the photo Bitmap. writeToParcel and the
 * Parcel constructor must list the fields in the same order, the strings first and the Bitmap
 * last; a change on one side alone shifts every later value.
 */
package com.mibelor.hbnx.bean;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class IdentityInfoBean implements Parcelable {

	public String fullName;
	public String sex;
	public String nation;
	public String birthday;
	public String idAddr;
	public String idNo;
	public String idOrg;
	public String beginDate;
	public String endDate;
	public Bitmap icon;

	public IdentityInfoBean() {
	}

	protected IdentityInfoBean(Parcel in) {
		fullName = in.readString();
		sex = in.readString();
		nation = in.readString();
		birthday = in.readString();
		idAddr = in.readString();
		idNo = in.readString();
		idOrg = in.readString();
		beginDate = in.readString();
		endDate = in.readString();
		// Bitmap's class loader pairs with writeParcelable below, which also records a null icon
		// so that it reads back as null.
		icon = in.readParcelable(Bitmap.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fullName);
		dest.writeString(sex);
		dest.writeString(nation);
		dest.writeString(birthday);
		dest.writeString(idAddr);
		dest.writeString(idNo);
		dest.writeString(idOrg);
		dest.writeString(beginDate);
		dest.writeString(endDate);
		dest.writeParcelable(icon, flags);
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
