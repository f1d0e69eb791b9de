/*
 * Attribute subtype for a store name, with constructors for an empty or a named store and a
 * Parcelable creator that rebuilds a Store by reading only its name string from the parcel.
 */
package com.solsazo.groceryhelper;

import android.os.Parcel;
import android.os.Parcelable;

public class Store extends Attribute {
    public Store() {
        
    }
    
    public Store(String name) {
        this.name = name;
    }
    
    public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
        @Override
        public Store createFromParcel(final Parcel in) {
            Store m = new Store();
            m.name = in.readString();
            return m;
        }

        @Override
        public Store[] newArray(final int size) {
            return new Store[size];
        }
    };

}
