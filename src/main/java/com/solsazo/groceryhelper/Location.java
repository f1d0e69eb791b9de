/*
 * Rebuilds a Location from a Parcel by reading one string as its name, so the Parcel must hold the
 * name first.
 */
package com.solsazo.groceryhelper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location attribute whose Parcel form holds only its name.
 */
public class Location extends Attribute {
    public Location() {
        
    }
    
    public Location(String name) {
        this.name = name;
    }
    
    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(final Parcel in) {
            Location m = new Location();
            // Only the name comes from the Parcel.
            m.name = in.readString();
            return m;
        }

        @Override
        public Location[] newArray(final int size) {
            // Slots start as null.
            return new Location[size];
        }
    };

}
