package com.telteno.mobile.backend.oneid;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One login method of an identity provider: {"type": "proxy", "uri": login page,
 * "key": relogin URL}. Parcelable, so the methods travel in an intent extra.
 */
public final class ProviderMethod implements Parcelable {

    private final String type;
    private final String uri;
    private final String key;

    ProviderMethod(JSONObject json) {
        type = json.optString("type");
        uri = json.optString("uri");
        key = json.optString("key");
    }

    ProviderMethod(Parcel in) {
        type = in.readString();
        uri = in.readString();
        key = in.readString();
    }

    public final String getType() {
        return type;
    }

    public final String getUri() {
        return uri;
    }

    public final String getKey() {
        return key;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(uri);
        out.writeString(key);
    }

    public static final Parcelable.Creator<ProviderMethod> CREATOR = new ProviderMethodCreator();
}
