/*
 * Holds one country record, built either from a server JSON object or from a Parcel, and writes
 * itself back to a Parcel so Android can pass it between components. The JSON constructor maps
 * server keys such as iso, value and number_code onto fields. The Parcel constructor and
 * writeToParcel must agree field by field on order. Getters mostly return fields as stored, but
 * add a leading "+" to the code and turn the integer is_used value into a Boolean.
 */
package net.garnetix.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.garnetix.http.json.JSON;

public class Country implements Parcelable {

    private String id;
    private String name;
    private String flag;
    private String code;
    private String currencyTag;
    private String mask;
    private String tag;
    private String image;
    private int isUsed;
    private int limit;
    private int limitMax;

    /**
     * Takes each field from its own server key, so the key names must match what the server sends;
     * field order here does not matter.
     */
    public Country(JSON country) {
        id = country.getString("id");
        tag = country.getString("iso");
        name = country.getString("value");
        isUsed = country.getInt("is_used");
        code = country.getString("number_code");
        limitMax = country.getInt("number_max");
        image = country.getString("image");
        limit = country.getInt("number_used");
        mask = country.getString("number_mask");
        currencyTag = country.getString("currency");
        flag = country.getString("flag");
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Here limitMax comes
     * before limit, unlike the JSON constructor, and flag comes last.
     */
    public Country(Parcel in) {
        id = in.readString();
        tag = in.readString();
        name = in.readString();
        isUsed = in.readInt();
        code = in.readString();
        limitMax = in.readInt();
        limit = in.readInt();
        image = in.readString();
        mask = in.readString();
        currencyTag = in.readString();
        flag = in.readString();
    }

    /**
     * Android's Parcelable machinery uses this to rebuild instances, and it delegates each one to
     * the Parcel constructor.
     */
    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel parcel) {
            return new Country(parcel);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(tag);
        parcel.writeString(name);
        parcel.writeInt(isUsed);
        parcel.writeString(code);
        parcel.writeInt(limitMax);
        parcel.writeInt(limit);
        // Same order as the Parcel constructor reads
        parcel.writeString(image);
        parcel.writeString(mask);
        parcel.writeString(currencyTag);
        parcel.writeString(flag);
    }

    /**
     * Returns the code without the "+" that getCode adds; a stored code of "7" gives "7" here and
     * "+7" from getCode.
     */
    public String getClearCode() {
        return code;
    }

    public String getCurrencyTag() {
        return currencyTag;
    }

    public String getCode() {
        return "+" + code;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to flag only when tag is null.
     */
    public String getTag() {
        return (tag == null) ? flag : tag;
    }

    public int getLimit() {
        return limit;
    }

    public int getLimitMax() {
        return limitMax;
    }

    public String getId() {
        return id;
    }

    public String getMask() {
        return mask;
    }

    /**
     * Only the exact value 1 counts as true; 0, 2 or -1 all give false.
     */
    public Boolean getIsUsed() {
        return isUsed == 1;
    }

    public String getImage() {
        return image;
    }
}
