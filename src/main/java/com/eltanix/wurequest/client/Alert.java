/*
 * Holds one alert from the service: ID, description and time.
 */
package com.eltanix.wurequest.client;

public class Alert {
	public int ID;
	public String Description;
	public SoapDate Time;
}
