/*
 * Holds a user's profile fields and flattens them to and from an Android Parcel so a profile can
 * be passed between components. writeToParcel and the private Parcel constructor must handle the
 * same fields in the same order and with the same types: thirteen strings, then noImage and test
 * as ints, gender as a byte, and tfaEnabled as an int. Adding, removing or reordering a field on
 * only one side shifts every later read.
 */
package com.brirorix.instateam.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserProfile implements Parcelable {

	public String firstName;
	public String lastName;
	public String age;
	public String email;
	public String provider;
	public String profileToken;
	public String profileId;
	public String password;
	public String profileThumbnailUrl;
	public String profileBigUrl;
	public String ageRange_min;
	public String ageRange_max;
	public String profileImageUrl;
	public boolean noImage;
	public boolean test;
	/**
	 * Meant to hold one of the Gender byte codes, though nothing here checks the value.
	 */
	public byte gender;
	public boolean tfaEnabled;

	/**
	 * Android calls createFromParcel to rebuild a profile from the data writeToParcel wrote, and
	 * newArray when it needs a typed array.
	 */
	public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {

		@Override
		public UserProfile createFromParcel(Parcel source) {
			return new UserProfile(source);
		}

		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(age);
		dest.writeString(email);
		dest.writeString(provider);
		dest.writeString(profileToken);
		dest.writeString(profileId);
		dest.writeString(password);
		dest.writeString(profileThumbnailUrl);
		dest.writeString(profileBigUrl);
		dest.writeString(ageRange_min);
		dest.writeString(ageRange_max);
		dest.writeString(profileImageUrl);
		// Booleans go out as 1 or 0 and are read back as "== 1", so any other int reads as false.
		dest.writeInt(noImage ? 1

		: 0);
		dest.writeInt(test ? 1

		: 0);
		dest.writeByte(gender);
		dest.writeInt(tfaEnabled ? 1 : 0);
	}

	public UserProfile() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	private UserProfile(Parcel src) {
		firstName = src.readString();
		lastName = src.readString();
		age = src.readString();
		email = src.readString();
		provider = src.readString();
		profileToken = src.readString();
		profileId = src.readString();
		password = src.readString();
		profileThumbnailUrl = src.readString();
		profileBigUrl = src.readString();
		ageRange_min = src.readString();
		ageRange_max = src.readString();
		profileImageUrl = src.readString();
		noImage = src.readInt() == 1;
		test = src.readInt() == 1;
		gender = src.readByte();
		tfaEnabled = src.readInt() == 1;
	}

	/**
	 * Byte codes for the gender field: 0 female, 1 male, 2 other.
	 */
	public interface Gender {
		byte FEMALE = 0;
		byte MALE = 1;
		byte OTHER = 2;
	}
}
