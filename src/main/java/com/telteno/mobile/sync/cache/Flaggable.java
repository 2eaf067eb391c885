/*
 * Objects with one boolean flag that can append their state.
 */
package com.telteno.mobile.sync.cache;

public interface Flaggable
{

	boolean getFlag();

	void setFlag(boolean is);

	void appendState(StringBuilder sb);

}
