/*
 * Holds one timed alert as a mutable record: a numeric id, a signature, a timestamp string, a
 * validity flag, an operation string and an alarm id, each read and written through its own getter
 * and setter. Nothing is checked or converted, so the strings stay null until they are set.
 */
package com.dordetec.securityapp_santboi;

public class TimedAlert {
	private int idAlert;
	private String signature;
	private String alertTimestamp;
	private boolean valid;
	private String operation;
	private String alarmID;

	//Constructor vacíos
	public TimedAlert() {
	}

	//Constructor con parametros
	public TimedAlert(int idAlert, String signature, String creationTimestamp, boolean valid, String operation, String alarmID) {
		// The creationTimestamp argument fills alertTimestamp, so getAlertTimestamp returns the
		// value passed here.
		this.idAlert = idAlert;
		this.signature = signature;
		this.alertTimestamp = creationTimestamp;
		this.valid = valid;
		this.operation = operation;
		this.alarmID = alarmID;
	}

	public int getIdAlert() {
		return idAlert;
	}

	public void setIdAlert(int idAlert) {
		this.idAlert = idAlert;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getAlertTimestamp() {
		return alertTimestamp;
	}

	public void setAlertTimestamp(String alertTimestamp) {
		this.alertTimestamp = alertTimestamp;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getAlarmID() {
		return alarmID;
	}

	public void setAlarmID(String alarmID) {
		this.alarmID = alarmID;
	}

	@Override
	public String toString() {
		// Strings print inside single quotes, so a null field shows as 'null', the same as the
		// text null.
		return "TimedAlert{" +
				"idAlert=" + idAlert +
				", signature='" + signature + '\'' +
				", alertTimestamp='" + alertTimestamp + '\'' +
				", valid=" + valid +
				", operation='" + operation + '\'' +
				", alarmID='" + alarmID + '\'' +
				'}';
	}
}
