/*
 * Stores a full-update flag that callers set through its only setter.
 */
package com.eltanix.network;

public class WebServiceHandler 
{
	@SuppressWarnings("unused")
	private boolean fullUpdateRequired;

	public void setFullUpdateRequired(boolean fullUpdateRequired) {
		this.fullUpdateRequired = fullUpdateRequired;
	}

}
