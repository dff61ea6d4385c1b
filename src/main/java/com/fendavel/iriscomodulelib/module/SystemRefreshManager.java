/*
 * Polls the alarm panel state every five seconds while started and applies each good reply on the
 * main thread. startAutoStatusRefresh posts the first poll. Each poll builds a request from the
 * RGUser credentials and the RGSystem URL and PIN. It asks either the panel itself or the
 * service's stored state, depending on the flag. Every reply or failure comes back through the
 * listener methods, is posted to the main looper and schedules the next poll, so the running flag
 * is what keeps the chain going or ends it.
 */
package com.fendavel.iriscomodulelib.module;

import android.os.Handler;
import android.os.Looper;

import com.eltanix.wurequest.client.GetCPStateResponse;
import com.eltanix.wurequest.client.GetDBCPStateResponse;
import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;

/**
 * Polls the panel state while started. Each reply is applied on the main thread through
 * RGSystem: the panel's live state after a panel request, the service's stored state otherwise.
 */
public class SystemRefreshManager implements WURequestClientListener {
	/**
	 * The gap is counted from the end of one reply to the next request, because scheduleNext runs
	 * only after a reply, so this is not a fixed rate.
	 */
	private static final int REFRESH_INTERVAL_MS = 5000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean running;
	/**
	 * Read at each poll, so a change takes effect from the next request.
	 */
	private boolean shouldGetStatusFromPanel;

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			// A poll that still runs after stopAutoStatusRefresh sends nothing, so no reply comes
			// back and the chain ends.
			if (running) {
				RGUser user = RGUser.getInstance();
				WURequestClient request = new WURequestClient(user.getUserName(), user.getPassword(), RGSystem.getInstance().getElasURL());
				if (shouldGetStatusFromPanel) {
					request.GetCPState(RGSystem.getInstance().getPinCode(), SystemRefreshManager.this);
				} else {
					request.GetDBCPState(RGSystem.getInstance().getPinCode(), SystemRefreshManager.this);
				}
			}
		}
	};

	public void startAutoStatusRefresh() {
		if (!running) {
			running = true;
			// The first request waits a full interval rather than going out at once.
			handler.postDelayed(poll, REFRESH_INTERVAL_MS);
		}
	}

	public void stopAutoStatusRefresh() {
		running = false;
		// Drops a poll that is waiting; a request already sent still calls back, but its callback
		// sees running false and neither applies the state nor reschedules.
		handler.removeCallbacks(poll);
	}

	public void setShouldGetStatusFromPanel(boolean shouldGetStatusFromPanel) {
		this.shouldGetStatusFromPanel = shouldGetStatusFromPanel;
	}

	@Override
	public void onRequestDone(final Object response) {
		// Moves the work to the main thread, so RGSystem is updated and the next poll is scheduled
		// there.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Any other response type or error code is ignored but still reschedules.
				if (running && response instanceof GetCPStateResponse
						&& ((GetCPStateResponse) response).GetCPStateResult.code == TASError.TASErrorCode.ASNoError) {
					RGSystem.getInstance().setSystemStateAfterGetCPState(((GetCPStateResponse) response).Rep);
				} else if (running && response instanceof GetDBCPStateResponse
						&& ((GetDBCPStateResponse) response).GetDBCPStateResult.code == TASError.TASErrorCode.ASNoError) {
					RGSystem.getInstance().setSystemStateAfterGetDBCPState(((GetDBCPStateResponse) response).Rep);
				}
				scheduleNext();
			}
		});
	}

	@Override
	public void onRequestFaild(String errorMessage) {
		// Failures are not reported anywhere; polling simply goes on after the next interval.
		handler.post(new Runnable() {
			@Override
			public void run() {
				scheduleNext();
			}
		});
	}

	private void scheduleNext() {
		if (running) {
			handler.postDelayed(poll, REFRESH_INTERVAL_MS);
		}
	}
}
