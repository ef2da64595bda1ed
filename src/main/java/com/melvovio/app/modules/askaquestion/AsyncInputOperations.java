package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The input of a JSONAsyncLoader, put in the loader's Bundle: the identifier selects the action
 * (the loader id, e.g. 10003 for question/get) and the data is that action's request.
 */
public class AsyncInputOperations implements Parcelable {
    private final int mIdentifier;
    private final Parcelable mData;

    public AsyncInputOperations(int identifier, Parcelable data) {
        mIdentifier = identifier;
        mData = data;
    }

    protected AsyncInputOperations(Parcel in) {
        mIdentifier = in.readInt();
        mData = in.readParcelable(AsyncInputOperations.class.getClassLoader());
    }

    public int getmIdentifier() {
        return mIdentifier;
    }

    public Object getmData() {
        return mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mIdentifier);
        dest.writeParcelable(mData, flags);
    }

    public static final Creator<AsyncInputOperations> CREATOR = new Creator<AsyncInputOperations>() {
        @Override
        public AsyncInputOperations createFromParcel(Parcel in) {
            return new AsyncInputOperations(in);
        }

        @Override
        public AsyncInputOperations[] newArray(int size) {
            return new AsyncInputOperations[size];
        }
    };
}
