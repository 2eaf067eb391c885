/*
 * Lists the date-range choices for ContentDateFilter, each tied to a string resource that getLabel
 * resolves. getLabels fills its array by ordinal, so label i belongs to values()[i], and
 * reordering the constants reorders the labels.
 */
package com.telteno.mobile.sync;

import android.content.Context;

public enum DateFilterOption
{
    FILTER_OPTION_ANY_DATE(R.string.FILTERS_ANY_DATE_TITLE_ANDROID),
    FILTER_OPTION_TODAY(R.string.FILTERS_TODAY_TITLE),
    FILTER_OPTION_YESTERDAY(R.string.FILTERS_YESTERDAY_TITLE),
    FILTER_OPTION_THIS_WEEK(R.string.FILTERS_THIS_WEEK_TITLE_ANDROID),
    FILTER_OPTION_LAST_WEEK(R.string.FILTERS_LAST_WEEK_TITLE_ANDROID),
    FILTER_OPTION_THIS_MONTH(R.string.FILTERS_THIS_MONTH_TITLE_ANDROID),
    FILTER_OPTION_LAST_MONTH(R.string.FILTERS_LAST_MONTH_TITLE_ANDROID),
    FILTER_OPTION_EXACT_TIME_PERIOD(R.string.FILTERS_EXACT_TIME_PERIOD_TITLE_ANDROID);

	private final int labelResId;

	DateFilterOption(int labelResId)
	{
		this.labelResId = labelResId;
	}

	public final String getLabel(Context context)
	{
		return context.getString(this.labelResId);
	}

	public static String[] getLabels(Context context)
	{
		String[] labelList = new String[DateFilterOption.values().length];
		for(DateFilterOption option : DateFilterOption.values())
		{
			labelList[option.ordinal()] = context.getString(option.labelResId);
		}
		return labelList;
	}
}
