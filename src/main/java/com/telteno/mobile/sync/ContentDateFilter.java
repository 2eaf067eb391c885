/*
 * Turns a date-range choice into a query fragment on modifiedDate. The relative options compute
 * both bounds from the current time each time appendState runs. The exact period uses whatever
 * setFromDate and setToDate stored. getFlag is true for every option except any-date, and
 * setFlag(false) resets to any-date.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.cache.FlagHolder;
import com.telteno.mobile.sync.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ContentDateFilter extends FlagHolder
{
	private final String filterKey = "contentDateFilter";

	private DateFilterOption option = DateFilterOption.FILTER_OPTION_ANY_DATE;

	private Date fromDate;
	private Date toDate;

	public final void setFilterOption(DateFilterOption option)
	{
		this.option = option;
	}

	public final void setFromDate(Date date)
	{
		fromDate = date;
	}

	/**
	 * HOUR 0 together with AM gives midnight, the first millisecond of the calendar's day.
	 */
	private static void setStartOfDay(GregorianCalendar toSet)
	{
		toSet.set(Calendar.AM_PM, Calendar.AM);
		toSet.set(Calendar.HOUR, 0);
		toSet.set(Calendar.MINUTE, 0);
		toSet.set(Calendar.SECOND, 0);
		toSet.set(Calendar.MILLISECOND, 0);
	}
	
	/**
	 * HOUR 11 with PM plus 59:59.999 gives the last millisecond of the calendar's day.
	 */
	private static void setEndOfDay(GregorianCalendar toSet)
	{
		toSet.set(Calendar.AM_PM, Calendar.PM);
		toSet.set(Calendar.HOUR, 11);
		toSet.set(Calendar.MINUTE, 59);
		toSet.set(Calendar.SECOND, 59);
		toSet.set(Calendar.MILLISECOND, 999);
	}

	public final void setToDate(Date date)
	{
		toDate = date;
	}

	@Override
	public final void appendState(StringBuilder filterList1)
	{
		StringBuilder filterBuilder = new StringBuilder();
		Date tempDate;
		Date fromDate;
		// The lower bound starts at today's midnight. It moves to yesterday, to the first day of
		// this or last week, or to the first of this or last month. Today and any-date keep
		// today's midnight.
		if( option != DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD )
		{
			GregorianCalendar currentDate = new GregorianCalendar();
			GregorianCalendar filterDate = new GregorianCalendar(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
			switch( option )
			{
				case FILTER_OPTION_YESTERDAY:
					filterDate.add(Calendar.DAY_OF_MONTH, -1);
				break;
				case FILTER_OPTION_THIS_WEEK:
					filterDate.setTime(currentDate.getTime());
					setStartOfDay(filterDate);
					// Setting DAY_OF_WEEK to the locale's first day stays within the current week.
					// With Sunday first, a Wednesday becomes the preceding Sunday.
					filterDate.set(Calendar.DAY_OF_WEEK, filterDate.getFirstDayOfWeek());
				break;
				case FILTER_OPTION_LAST_WEEK:
					filterDate.setTime(currentDate.getTime());
					setStartOfDay(filterDate);
					filterDate.set(Calendar.DAY_OF_WEEK, filterDate.getFirstDayOfWeek());
					filterDate.add(Calendar.DAY_OF_MONTH, -7);
				break;
				case FILTER_OPTION_THIS_MONTH:
					filterDate.set(Calendar.DAY_OF_MONTH, 1);
				break;
				case FILTER_OPTION_LAST_MONTH:
					filterDate.add(Calendar.MONTH, -1);
					filterDate.set(Calendar.DAY_OF_MONTH, 1);
			}
			fromDate = filterDate.getTime();
		}
		else
		{
			fromDate = this.fromDate;
		}
		// The upper bound is the end of today, except in three cases. Yesterday ends yesterday,
		// last week ends the day before this week's first day, and last month ends on the previous
		// month's last day.
		if( option != DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD )
		{
			GregorianCalendar currentDate = new GregorianCalendar();
			GregorianCalendar filterDate = new GregorianCalendar(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
			switch( option )
			{
				case FILTER_OPTION_YESTERDAY:
					filterDate.add(Calendar.DAY_OF_MONTH, -1);
				break;
				case FILTER_OPTION_LAST_WEEK:
					filterDate.setTime(currentDate.getTime());
					setEndOfDay(filterDate);
					filterDate.set(Calendar.DAY_OF_WEEK, filterDate.getFirstDayOfWeek());
					filterDate.add(Calendar.DAY_OF_MONTH, -1);
				break;
				case FILTER_OPTION_LAST_MONTH:
					filterDate.set(Calendar.DAY_OF_MONTH, 1);
					// One day back from the first of this month is the previous month's last day,
					// so March 1 becomes February 28 or 29.
					filterDate.add(Calendar.DAY_OF_MONTH, -1);
			}
			setEndOfDay(filterDate);
			tempDate = filterDate.getTime();
		}
		else
		{
			tempDate = toDate;
		}
		Logger.logDebug("contentDateFilter", new StringBuilder("\nFilter option ").append(option.name()).append(", from:\n").append(fromDate != null ? fromDate.toString() : "(null)").append("\nto:\n").append(tempDate != null ? tempDate.toString() : "(null)").toString());
		filterBuilder.append("(");
		filterBuilder.append("(");
		// Bounds are compared as epoch milliseconds. A null bound can only come from the exact
		// period and becomes the always-true term 1, so with no dates set the fragment is ((1 AND
		// 1)).
		if(fromDate != null)
		{
			filterBuilder.append("modifiedDate");
			filterBuilder.append(" >= ");
			filterBuilder.append(fromDate.getTime());
		} else
		{
			filterBuilder.append("1");
		}
		filterBuilder.append(" AND ");
		if( tempDate != null )
		{
			filterBuilder.append("modifiedDate");
			filterBuilder.append(" <= ");
			filterBuilder.append(tempDate.getTime());
		}
		else
		{
			filterBuilder.append("1");
		}
		filterBuilder.append("))");
		filterList1.append(filterBuilder.toString());
	}

	@Override
	public final boolean getFlag()
	{
		return option != DateFilterOption.FILTER_OPTION_ANY_DATE;
	}

	@Override
	public final void setFlag(boolean flag)
	{
		// Only false has an effect; true leaves the current option unchanged.
		if (flag == false)
		{
			option = DateFilterOption.FILTER_OPTION_ANY_DATE;
		}
	}
}
