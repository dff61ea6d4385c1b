package com.eltanix.wurequest.client;

/**
 * Receives exactly one call per request, from the request's own thread.
 */
public interface WURequestClientListener {
	void onRequestDone(Object response);

	void onRequestFaild(String errorMessage);
}
