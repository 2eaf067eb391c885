/*
 * Base Flaggable that keeps the flag in a field, false at first.
 */
package com.telteno.mobile.sync.cache;

public abstract class FlagHolder implements Flaggable
{
	protected boolean flag;

	protected FlagHolder()
	{
		flag = false;
	}

	public boolean getFlag()
	{
		return flag;
	}

	public void setFlag(boolean is)
	{
		flag = is;
	}
}
