/*
 * Carries a minute count and two strings, set through the full constructor or through plain
 * getters and setters.
 */
package com.dordetec.securityapp_santboi;

public class TimedAlertPage {
	/**
	 * The fields are package-private, so code in the same package can read or change them without
	 * going through the accessors.
	 */
	int minutos;
	String mails;
	String policia;
	
	//Constructor vacíos
	public TimedAlertPage() {
	}
	
	//Constructor con parametros
	public TimedAlertPage(int minutos, String mails, String policia) {
		this.minutos = minutos;
		this.mails = mails;
		this.policia = policia;
	}

	public int getMinutos() {
		return minutos;
	}

	public void setMinutos(int minutos) {
		this.minutos = minutos;
	}
	
	public String getMails() {
		return mails;
	}
	public void setMails(String mails) {
		this.mails = mails;
	}
	
	public String getPolicia() {
		return policia;
	}
	public void setPolicia(String policia) {
		this.policia = policia;
	}

	@Override
	public String toString() {
		return "TimedAlertPage{" +
				"minutos=" + minutos +
				", mails='" + mails + '\'' +
				", policia='" + policia + '\'' +
				'}';
	}
}
