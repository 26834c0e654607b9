/*
 * Holds an event's real start and end, an all-day flag, and a separate range for showing the event
 * in a calendar. It formats the real range as localized text.
 */
package de.sytatro.kommuneapp.model;

import android.app.Activity;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Date;
import java.util.Formatter;

public class EventInfo {
	//Zeitraum in dem das Event im Kalender wiedergegeben wird
	private Date startDateInCalendar;
	private Date endDateInCalendar;
	
	/**
	 * Both dates must be set before getDateRangeFormatted is called, because it reads their
	 * millisecond values.
	 */
	private Date startDate;
	private Date endDate;
	private boolean allDay=false;

	public Date getStartDateInCalendar() {
		return startDateInCalendar;
	}

	public void setStartDateInCalendar(Date startDateInCalendar) {
		this.startDateInCalendar = startDateInCalendar;
	}

	public Date getEndDateInCalendar() {
		return endDateInCalendar;
	}

	public void setEndDateInCalendar(Date endDateInCalendar) {
		this.endDateInCalendar = endDateInCalendar;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}
	
	public String getDateRangeFormatted(Activity activity){
		 int flags;
         // All-day ranges show only dates; other ranges show dates and times.
         if (isAllDay()) {
             flags = DateUtils.FORMAT_SHOW_DATE;
         } else {
             flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
         }

         // All-day events are formatted in UTC; for other events, null selects the device's
         // default time zone.
         String timezone = isAllDay() ? Time.TIMEZONE_UTC : null;
         Formatter formatter = DateUtils.formatDateRange(activity,new Formatter(), getStartDate().getTime(), getEndDate().getTime(),
                     flags, timezone);
         return formatter.toString();

	}
	
}
