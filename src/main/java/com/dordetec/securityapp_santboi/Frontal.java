/*
 * Holds one mutable static integer ID, set to 31 and shared across the app.
 */
package com.dordetec.securityapp_santboi;

public class Frontal {
	public static int ID = 31;
}
