/*
 * Rebuilds SkuDetails objects from a Parcel and allocates SkuDetails arrays of the requested size
 * for Android parceling.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

final class SkuDetailsCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new SkuDetails(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SkuDetails[size];
	}	
}
