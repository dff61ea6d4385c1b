package com.fendavel.iriscomodulelib.module;

/**
 * Told how RGSystem.loadInitialSystemData ended. Called from the request thread.
 */
public interface OnSystemReadyListener {
	void onSystemDataLoad();

	void onSystemDataLoadFailed(String error, boolean shouldLogout);
}
