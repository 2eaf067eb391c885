/*
 * Holds a product's details JSON and its item type. The JSON is parsed once for the getters and
 * written to a Parcel as the two strings.
 */
package com.telteno.billing.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one product as the billing service lists it.
 */
public final class SkuDetails implements Parcelable {
	public static final Parcelable.Creator CREATOR = new SkuDetailsCreator();

	private final String itemType;
	private final String json;
	private final JSONObject details;

	SkuDetails(String itemType, String json) throws JSONException {
		this.itemType = itemType;
		this.json = json;
		this.details = new JSONObject(json);
	}

	/**
	 * Reads the fields in the order writeToParcel writes them, item type then JSON, so changing
	 * one requires changing the other.
	 */
	SkuDetails(Parcel source) {
		this.itemType = source.readString();
		this.json = source.readString();
		try {
			this.details = new JSONObject(json);
		} catch (JSONException e) {
			// This constructor cannot throw JSONException, so bad JSON is rethrown unchecked.
			throw new IllegalArgumentException(e);
		}
	}

	public final String getSku() {
		// optString returns "" for an absent field, so these getters never return null.
		return details.optString("productId");
	}

	public final String getType() {
		return itemType;
	}

	public final String getPrice() {
		return details.optString("price");
	}

	public final String getTitle() {
		return details.optString("title");
	}

	public final String getDescription() {
		return details.optString("description");
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeString(itemType);
		dest.writeString(json);
	}

	@Override
	public final String toString() {
		return "SkuDetails:" + json;
	}
}
