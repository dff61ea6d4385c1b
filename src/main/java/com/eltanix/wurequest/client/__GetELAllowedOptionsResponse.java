/*
 * Reply to __GetELAllowedOptions, holding only the allowed option flags.
 */
package com.eltanix.wurequest.client;

public class __GetELAllowedOptionsResponse {
	public TELAllowedOptions __GetELAllowedOptionsResult;
}
