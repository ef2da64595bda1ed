package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

/**
 * One form parameter of a question request. It is a NameValuePair for the request helper and
 * Parcelable so that it can travel inside the loader's Bundle. The value may be null.
 */
public class ParcelableNameValuePair implements NameValuePair, Parcelable {
    private final String mName;
    private final String mValue;

    public ParcelableNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    protected ParcelableNameValuePair(Parcel in) {
        mName = in.readString();
        mValue = in.readString();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mValue);
    }

    public static final Creator<ParcelableNameValuePair> CREATOR = new Creator<ParcelableNameValuePair>() {
        @Override
        public ParcelableNameValuePair createFromParcel(Parcel in) {
            return new ParcelableNameValuePair(in);
        }

        @Override
        public ParcelableNameValuePair[] newArray(int size) {
            return new ParcelableNameValuePair[size];
        }
    };
}
