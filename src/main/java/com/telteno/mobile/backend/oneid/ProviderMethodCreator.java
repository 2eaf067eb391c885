/*
 * Parcel factory used by ProviderMethod.CREATOR.
 */
package com.telteno.mobile.backend.oneid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ProviderMethods from a parcel.
 */
final class ProviderMethodCreator implements Parcelable.Creator<ProviderMethod> {

    @Override
    public final ProviderMethod createFromParcel(Parcel in) {
        // The constructor reads type, uri and key in the order writeToParcel wrote them.
        return new ProviderMethod(in);
    }

    @Override
    public final ProviderMethod[] newArray(int size) {
        return new ProviderMethod[size];
    }
}
