package com.eltanix.wurequest.client;

/**
 * Reply to GetAlerts: the error code and the list of alerts.
 */
public class GetAlertsResponse {
	public TASError GetAlertsResult;
	public ArrayOfAlert alerts;
}
