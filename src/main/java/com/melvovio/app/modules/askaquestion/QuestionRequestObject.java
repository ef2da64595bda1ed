package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Input of one QuestionController action: either a server request (its post parameters and
 * whether the request carries credentials) or a local query (an SQL string). The controller
 * puts its result in the response, which stays in memory and is not parcelled.
 */
public class QuestionRequestObject implements Parcelable {
    private List<ParcelableNameValuePair> mPostParams;
    private boolean mHasCredential;
    private String mQuery;
    private Object mResponse;

    public QuestionRequestObject(List<ParcelableNameValuePair> postParams, boolean hasCredential) {
        mPostParams = postParams;
        mHasCredential = hasCredential;
    }

    public QuestionRequestObject(String query) {
        mPostParams = new ArrayList<>();
        mQuery = query;
    }

    protected QuestionRequestObject(Parcel in) {
        mPostParams = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        mHasCredential = in.readByte() != 0;
        mQuery = in.readString();
    }

    public List<ParcelableNameValuePair> getmPostParams() {
        return mPostParams;
    }

    public boolean ismHasCredential() {
        return mHasCredential;
    }

    public String getmQuery() {
        return mQuery;
    }

    public Object getmResponse() {
        return mResponse;
    }

    public void setmResponse(Object response) {
        mResponse = response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPostParams);
        dest.writeByte((byte) (mHasCredential ? 1 : 0));
        dest.writeString(mQuery);
    }

    public static final Creator<QuestionRequestObject> CREATOR = new Creator<QuestionRequestObject>() {
        @Override
        public QuestionRequestObject createFromParcel(Parcel in) {
            return new QuestionRequestObject(in);
        }

        @Override
        public QuestionRequestObject[] newArray(int size) {
            return new QuestionRequestObject[size];
        }
    };
}
