/*
 * Holds a venue's id, name, address and coordinates so it can travel in an Intent or Bundle as a
 * Parcelable. writeToParcel writes three strings and then two doubles; the private Parcel
 * constructor, reached through CREATOR, reads them back in the same order. A parcel is read by
 * position, so the two lists must change together or fields receive each other's values.
 */
package com.brirorix.instateam.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place where events happen. Passed between screens as a Parcelable (the selected venue);
 * fields go into the parcel in this declared order.
 */
public class Venue implements Parcelable {

    public String venueId;
    public String name;
    public String address;
    public double lat;
    public double lon;

    /**
     * Android finds this public static field named CREATOR by reflection when it rebuilds a Venue
     * from a parcel.
     */
    public static final Creator<Venue> CREATOR = new Creator<Venue>() {

        @Override
        public Venue createFromParcel(Parcel source) {
            return new Venue(source);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };

    public Venue() {
    }

    private Venue(Parcel src) {
        venueId = src.readString();
        name = src.readString();
        address = src.readString();
        lat = src.readDouble();
        lon = src.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(venueId);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
    }
}
