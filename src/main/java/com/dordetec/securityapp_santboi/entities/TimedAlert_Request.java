/*
 * Collects the fields of a timed alert request: an email, a hash, an int operation, the previous
 * alarm id, a frontal value, and a deadline kept both as a Date and as text.
 */
package com.dordetec.securityapp_santboi.entities;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimedAlert_Request {
	private String email;
	private String hash;
	private int operation;
	private String previousSetAlarmID;
	private int frontal;
	/**
	 * This string has no setter of its own; it changes only through setAlertTimestampDeadlineDate,
	 * which keeps it in step with the Date.
	 */
	private String alertTimestampDeadline; 
	private Date alertTimestampDeadlineDate;

	
	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public String getAlertTimestampDeadline() {
		return alertTimestampDeadline;
	}

	public Date getAlertTimestampDeadlineDate() {
		return alertTimestampDeadlineDate;
	}

	public void setAlertTimestampDeadlineDate(Date alertTimestampDeadlineDate) {
		this.alertTimestampDeadlineDate = alertTimestampDeadlineDate;
		// A new formatter is built on each call and uses the default time zone, so the text ends
		// with that zone's numeric offset, such as +0100.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		// A null Date throws NullPointerException here, after the Date field has already been
		// assigned.
		alertTimestampDeadline = sdf.format(alertTimestampDeadlineDate.getTime());
	}

	public String getPreviousSetAlarmID() {
		return previousSetAlarmID;
	}

	public void setPreviousSetAlarmID(String previousSetAlarmID) {
		this.previousSetAlarmID = previousSetAlarmID;
	}

	public int getFrontal() {
		return frontal;
	}

	public void setFrontal(int frontal) {
		this.frontal = frontal;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
