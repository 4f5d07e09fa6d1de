/*
 * Pairs an int id with a display string and travels in Intents and Bundles as a Parcelable, as the
 * chosen city does between SpecifyCityDialog or ChooseCityFragment and MainFragment.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

/**
 * An id with its display value, such as a city, built from server JSON ("id", "value").
 */
public class SimpleItem implements Parcelable {

    private final int id;
    private final String value;

    public SimpleItem(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public SimpleItem(JSON item) {
        // A missing id gives 0, and a missing or null value gives null, through the JSON getters.
        this(item.getInt("id"), item.getString("value"));
    }

    public static final Creator<SimpleItem> CREATOR = new Creator<SimpleItem>() {
        @Override
        public SimpleItem createFromParcel(Parcel parcel) {
            // Reads in the order writeToParcel writes, the int then the string; changing one order
            // without the other swaps the data between fields.
            return new SimpleItem(parcel.readInt(), parcel.readString());
        }

        @Override
        public SimpleItem[] newArray(int size) {
            return new SimpleItem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(id);
        parcel.writeString(value);
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
