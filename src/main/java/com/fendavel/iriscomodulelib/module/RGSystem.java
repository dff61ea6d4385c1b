/*
 * Holds the app's single in-memory picture of one alarm panel: zones, partitions and their groups,
 * devices, users, cameras, alerts and the event log, plus a PIN code, service URL and police
 * number kept through DataStorageManager. initialize creates the instance. loadInitialSystemData
 * then starts a chain of web-service calls in which each reply handled by onRequestDone sends the
 * next request, in this order: panel state, first event-log page, alerts, allowed options,
 * customer details. The chain ends by notifying the listener and starting periodic refresh. Later
 * updates arrive through the setSystemStateAfter methods, which replace cached lists, recompute a
 * summary SystemStatusCode and send Android broadcasts. logout clears most of the cached state.
 */
package com.fendavel.iriscomodulelib.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.eltanix.wurequest.client.Alert;
import com.eltanix.wurequest.client.ArrayOfAlert;
import com.eltanix.wurequest.client.ArrayOfTCPCamera;
import com.eltanix.wurequest.client.ArrayOfTCPLogRecord;
import com.eltanix.wurequest.client.ExtendedCPStatus;
import com.eltanix.wurequest.client.GetAlertsResponse;
import com.eltanix.wurequest.client.GetCPEventLogExWithPagingResponse;
import com.eltanix.wurequest.client.GetCPStateResponse;
import com.eltanix.wurequest.client.GetCustomerDetailsExResponse;
import com.eltanix.wurequest.client.GetIPCamerasResponse;
import com.eltanix.wurequest.client.GroupState;
import com.eltanix.wurequest.client.GroupStsOrCtrl;
import com.eltanix.wurequest.client.PartAlarmState;
import com.eltanix.wurequest.client.PartArmState;
import com.eltanix.wurequest.client.PartReadyState;
import com.eltanix.wurequest.client.PartStsOrCtrl;
import com.eltanix.wurequest.client.SoapDate;
import com.eltanix.wurequest.client.TASError;
import com.eltanix.wurequest.client.TCPCamera;
import com.eltanix.wurequest.client.TCPDevCol;
import com.eltanix.wurequest.client.TCPDevice;
import com.eltanix.wurequest.client.TCPLogRecord;
import com.eltanix.wurequest.client.TCPUser;
import com.eltanix.wurequest.client.TCPZone;
import com.eltanix.wurequest.client.TCustomerDetails;
import com.eltanix.wurequest.client.TELAllowedOptions;
import com.eltanix.wurequest.client.THADevice;
import com.eltanix.wurequest.client.TZStatus;
import com.eltanix.wurequest.client.TZoneType;
import com.eltanix.wurequest.client.WURequestClient;
import com.eltanix.wurequest.client.WURequestClientListener;
import com.eltanix.wurequest.client.__GetELAllowedOptionsResponse;
import com.fendavel.iriscomodulelib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

/**
 * Every request this class sends passes this instance as its listener, so each reply comes back to
 * onRequestDone or onRequestFaild.
 */
public final class RGSystem implements WURequestClientListener {

	/**
	 * Keys passed to DataStorageManager for the stored PIN code, service URL and police number;
	 * logout deletes only the PIN entry.
	 */
	private static final String KEY_PIN_CODE = "Settings.KEY_PIN_CODE";
	private static final String KEY_SERVICE_URL = "Settings.KEY_SERVICE_URL";
	private static final String KEY_POLICE_NUMBER = "Settings.KEY_POLICE_NUMBER";

	/**
	 * Compared in shouldEnterPinCode against a difference counted in whole minutes.
	 */
	private static final int MINUTES_BETWEEN_PIN_CODE_ENTER = 30;
	/**
	 * Page size for event-log requests; the initial load asks for records from offset 0 up to this
	 * count.
	 */
	public static final int NUM_OF_EVENTS_FOR_LOAD = 100;

	private static final String TAG = "RGSystem";

	/**
	 * Set only by initialize, so getInstance returns null until initialize has run.
	 */
	private static RGSystem SYSTEM = null;

	/**
	 * Cached copy of the stored PIN; getPinCode fills it lazily and logout clears it.
	 */
	private String pinCode;
	/**
	 * Null means the PIN must be asked for; set by updatePINCodeEnterTime and cleared on logout.
	 */
	private Date lastPinCodeEnterTime;
	private ExtendedCPStatus systemStatus;
	/**
	 * Derived by assignSystemStatusCode from systemStatus and partitions; it stays null until the
	 * first status is set or logout runs.
	 */
	private SystemStatusCode systemStatusCode;
	/**
	 * Cached service URL; getElasURL fills it from storage or from the default.
	 */
	private String elasURL;
	private String policeNumer;
	private ArrayList<THADevice> devices;
	private ArrayList<TCPZone> zones;
	private ArrayList<Alert> userAlerts;
	private ArrayList<PartStsOrCtrl> partitions;
	private ArrayList<TCPCamera> cameras;
	private ArrayList<TCPDevCol> devCollection;
	private ArrayList<TCPUser> users;
	private ArrayList<TCPLogRecord> eventLog;
	/**
	 * Alert images keyed by user name followed by the alert key; getAlertImeges loads it lazily.
	 */
	private Hashtable<String, Uri> alertImeges;
	private SystemRefreshManager refreshManager;
	private Context context;
	/**
	 * Drops to false once the appended event log reaches the server's total count; initialize and
	 * logout set it back to true.
	 */
	private boolean hasMoreLogRecordsOnServer;
	private String defaultPoliceNumber;
	private String defaultElasUrl;
	private TELAllowedOptions allowedOptions;

	/**
	 * Non-null only while the initial load chain runs; it gates several chain steps and error
	 * reporting, and it is cleared after success or by logout.
	 */
	private OnSystemReadyListener sysReadyListener;

	/*************************** Events broadcasts ********************************/
	public final static String SYSTEM_STATUS_CHANGED_BROADCAST = "risco.system.status.broadcast";
	/**
	 * These actions carry no extras, so receivers must read the new state back from getInstance.
	 */
	public final static String DETECTORS_STATUS_CHANGED_BROADCAST = "risco.detectors.broadcast";
	public final static String ALARM_ACTIVATED_BROADCAST = "risco.alarm.activated";
	public final static String IP_CAMERAS_UPDATE_BROADCAST = "risco.ipcameras.updated";
	public final static String EVENT_LOG_BROADCAST = "risco.eventlog.bradcast";

	/************************* Events Constants ***********************************/
	public static final int ALARM_EVENT_PRIORITY = 0;

	/**
	 * Creates and configures the singleton. A second call throws IllegalStateException from the
	 * constructor, because SYSTEM is already set when the new instance is built.
	 */
	public static void initialize(Context context, String defaultElasUrl, String defaultPoliceNumber) {
		SYSTEM = new RGSystem();
		SYSTEM.setContext(context);
		// Assume the server has more log records until a page shows otherwise.
		SYSTEM.hasMoreLogRecordsOnServer = true;
		SYSTEM.defaultElasUrl = defaultElasUrl;
		SYSTEM.defaultPoliceNumber = defaultPoliceNumber;
	}

	public static RGSystem getInstance() {
		return SYSTEM;
	}

	/**
	 * Rejects any construction once SYSTEM is assigned, so initialize can succeed only once per
	 * process.
	 */
	private RGSystem() {
		if (SYSTEM != null) {
			throw new IllegalStateException("Instance of user is already existed");
		}
	}

	/**
	 * The stored listener is checked at several later steps of onRequestDone, so it must be set
	 * before the first request goes out. The chain starts with GetCPState using the current cached
	 * PIN.
	 */
	public void loadInitialSystemData(OnSystemReadyListener listener) {
		sysReadyListener = listener;

		// Credentials come from RGUser, and the URL is resolved through getElasURL, so a stored or
		// default URL is used when none is cached.
		WURequestClient request = new WURequestClient(RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword(), getElasURL());
		request.GetCPState(pinCode, this);
	}

	@Override
	public void onRequestDone(Object resp) {
		if (resp instanceof GetCPStateResponse) {
			GetCPStateResponse response = (GetCPStateResponse) resp;
			TASError.TASErrorCode result = response.GetCPStateResult.code;

			if (result == TASError.TASErrorCode.ASNoError) {
				if (sysReadyListener != null) {

					// A date at epoch zero plus offset 0 and NUM_OF_EVENTS_FOR_LOAD asks for the
					// first page of the whole log.
					SoapDate dateFrom = new SoapDate();
					dateFrom.setTime((new Date(0)).getTime());
					WURequestClient request1 = new WURequestClient(RGUser.getInstance().getUserName(), RGUser.getInstance()
							.getPassword(), getInstance().getElasURL());
					request1.GetCPEventLogExWithPaging(getInstance().getPinCode(), RGUser.getInstance().getLanguageCode(), dateFrom, 0,
							NUM_OF_EVENTS_FOR_LOAD, this);

					// The state is applied after the log request is already sent, since that reply
					// arrives asynchronously. A successful GetCPState reply that arrives with no
					// listener set changes nothing here.
					setSystemStateAfterGetCPState(response.Rep);
				}
			} else {
				// The result code is turned into a message; during the initial load the user is
				// then logged out.
				String err = GeneralMethods.stringFromTASError(context, result);
				announceOnSystemError(err, true);
			}
		} else if (resp instanceof GetCPEventLogExWithPagingResponse) {
			GetCPEventLogExWithPagingResponse response = (GetCPEventLogExWithPagingResponse) resp;
			TASError.TASErrorCode result = response.GetCPEventLogExWithPagingResult.code;

			if (result == TASError.TASErrorCode.ASNoError) {
				ArrayOfTCPLogRecord recordsArray = response.Records;

				if (sysReadyListener != null) {
					// Records are appended at the end, so this first page can already clear
					// hasMoreLogRecordsOnServer when totalCount is at most 100.
					addEventLogRecords(recordsArray, response.totalCount, false);
					WURequestClient request = new WURequestClient(RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword(), getElasURL());
					request.GetAlerts(this);
				}
			} else {
				String err = GeneralMethods.stringFromTASError(context, result);
				announceOnSystemError(err, true);
			}
		} else if (resp instanceof GetAlertsResponse) {
			GetAlertsResponse response = (GetAlertsResponse) resp;
			TASError.TASErrorCode result = response.GetAlertsResult.code;

			if (result == TASError.TASErrorCode.ASNoError) {
				ArrayOfAlert alertArray = response.alerts;

				// Alerts are added to whatever list already exists; logout sets the list to null,
				// so a fresh load after logout starts empty.
				if (userAlerts == null) {
					userAlerts = new ArrayList<Alert>();
				}
				for (int i = 0; i < alertArray.size(); i++) {
					userAlerts.add(alertArray.get(i));
				}

				WURequestClient request = new WURequestClient(RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword(), getElasURL());
				request.__GetELAllowedOptions(this);

			} else {
				String err = GeneralMethods.stringFromTASError(context, result);
				announceOnSystemError(err, true);
			}
		} else if (resp instanceof __GetELAllowedOptionsResponse) {
			__GetELAllowedOptionsResponse response = (__GetELAllowedOptionsResponse) resp;
			allowedOptions = response.__GetELAllowedOptionsResult;
			WURequestClient request = new WURequestClient(RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword(), getElasURL());
			request.GetCustomerDetailsEx(RGUser.getInstance().getLanguageCode(), RGUser.getInstance().getRegistrationIdForSending(), null, pinCode, this);
		} else if (resp instanceof GetCustomerDetailsExResponse) {
			GetCustomerDetailsExResponse response = (GetCustomerDetailsExResponse) resp;
			TASError.TASErrorCode result = response.GetCustomerDetailsExResult.code;

			if (result == TASError.TASErrorCode.ASNoError) {
				TCustomerDetails details = response.details;
				// The camera list is rebuilt from scratch; only camera types 19, 20 and 21 are
				// kept and all others are dropped.
				cameras = new ArrayList<TCPCamera>();

				if (details != null && details.Cameras != null) {
					for (int i = 0; i < details.Cameras.size(); i++) {
						TCPCamera cam = details.Cameras.get(i);
						if (cam.Type == 19 || cam.Type == 20 || cam.Type == 21) {
							cameras.add(cam);
						}
					}
				}

				// The details are handed to RGUser even when they are null.
				RGUser.getInstance().setUserDetails(details);

				// The listener is cleared right after it is notified. From then on
				// announceOnSystemError ignores errors, so later failures do not log the user out.
				if (sysReadyListener != null) {
					sysReadyListener.onSystemDataLoad();
					sysReadyListener = null;
				}

				// Periodic refresh starts only after the whole chain has succeeded.
				startAutoStatusRefresh();

			} else {
				String err = GeneralMethods.stringFromTASError(context, result);
				announceOnSystemError(err, true);
			}
		}

		else if (resp instanceof GetIPCamerasResponse) {
			// Reply to refreshIPCamerasInfo. It uses the same type filter and replaces the camera
			// list, then broadcasts; a failing result code is ignored with no report.
			GetIPCamerasResponse response = (GetIPCamerasResponse) resp;
			TASError.TASErrorCode result = response.GetIPCamerasResult.code;

			if (result == TASError.TASErrorCode.ASNoError) {
				ArrayOfTCPCamera ipcamsArray = response.Cameras;
				cameras = new ArrayList<TCPCamera>();
				for (int i = 0; i < ipcamsArray.size(); i++) {
					TCPCamera cam = ipcamsArray.get(i);
					if (cam.Type == 19 || cam.Type == 20 || cam.Type == 21) {
						cameras.add(cam);
					}
				}
				Intent cameraBroadcast = new Intent();
				cameraBroadcast.setAction(IP_CAMERAS_UPDATE_BROADCAST);
				context.sendBroadcast(cameraBroadcast);

			}
		}

	}

	@Override
	public void onRequestFaild(String error) {
		announceOnSystemError(error, false);
	}

	private void announceOnSystemError(String error, boolean shouldLogout) {
		// Outside the initial load this does nothing. The listener is called before logout,
		// because logout clears sysReadyListener; a null error becomes the timed-out message.
		if (sysReadyListener != null) {
			if (error == null) {
				error = context.getString(R.string.request_timed_out);
			}
			sysReadyListener.onSystemDataLoadFailed(error, shouldLogout);
			logout();
			Log.d(TAG, error);
		}
	}

	/**
	 * Full replacement after reading panel state. Null sections overwrite the cached ones.
	 * setPartitions must come before setSystemStatus, because assignSystemStatusCode reads the new
	 * partitions.
	 */
	public synchronized void setSystemStateAfterGetCPState(ExtendedCPStatus response) {
		if (response != null && response.ECReply != null) {
			// Zones whose type is NotUsed are dropped; zones become an empty list when the reply
			// has none.
			zones = new ArrayList<TCPZone>();
			if (response.ECReply.Zones != null) {
				for (TCPZone zone : response.ECReply.Zones) {
					if (zone.ZoneType.code != TZoneType.TZoneTypeCode.NotUsed) {
						zones.add(zone);
					}
				}
			}

			setPartitions(response.ECReply.Partitions);
			setDevices(response.ECReply.HADevices);
			setDevCollection(response.ECReply.DevCollection);
			setUsers(response.ECReply.Users);
			setSystemStatus(response);

			Intent statusChangedIntent = new Intent();
			statusChangedIntent.setAction(DETECTORS_STATUS_CHANGED_BROADCAST);
			context.sendBroadcast(statusChangedIntent);
		}
	}

	/**
	 * Partial update after a control request. Only sections present in the reply replace cached
	 * ones, and devCollection is left unchanged.
	 */
	public synchronized void setSystemStateAfterSetRequests(ExtendedCPStatus response) {
		if (response != null && response.ECReply != null) {
			if (response.ECReply.Zones != null) {
				zones = new ArrayList<TCPZone>();
				for (TCPZone zone : response.ECReply.Zones) {
					if (zone.ZoneType.code != TZoneType.TZoneTypeCode.NotUsed) {
						zones.add(zone);
					}
				}
			}

			if (response.ECReply.Partitions != null) {
				setPartitions(response.ECReply.Partitions);
			}

			if (response.ECReply.HADevices != null) {
				setDevices(response.ECReply.HADevices);
			}

			if (response.ECReply.Users != null) {
				setUsers(response.ECReply.Users);
			}

			setSystemStatus(response);

			Intent statusChangedIntent = new Intent();
			statusChangedIntent.setAction(DETECTORS_STATUS_CHANGED_BROADCAST);
			context.sendBroadcast(statusChangedIntent);

		}
	}

	/**
	 * Applies a stored state that may hold partitions or groups the cached model does not know.
	 * Partitions are matched to the cached list by ID, so partitions must already be loaded. Only
	 * partitions and status change, and no detectors broadcast is sent.
	 */
	public synchronized void setSystemStateAfterGetDBCPState(ExtendedCPStatus response) {
		if (response != null && response.ECReply != null) {

			if (response.ECReply.Partitions != null) {
				ArrayList<PartStsOrCtrl> partsToRemove = new ArrayList<PartStsOrCtrl>();

				for (PartStsOrCtrl part : response.ECReply.Partitions) {

					PartStsOrCtrl partExist = null;

					for (PartStsOrCtrl existingPart : partitions) {
						if (part.ID == existingPart.ID) {
							partExist = existingPart;
							break;
						}
					}

					// A partition absent from the cache is dropped. For example, with cached IDs
					// {1,2} and reply IDs {1,3}, the stored list becomes {1}; partition 2 is also
					// gone, because the reply list replaces the cache.
					if (partExist == null) {

						partsToRemove.add(part);
					} else {
						if (part.Groups != null) {
							ArrayList<GroupStsOrCtrl> groupsToRemove = new ArrayList<GroupStsOrCtrl>();
							for (int i = 0; i < part.Groups.size(); i++) {
								boolean groupExist = false;
								GroupStsOrCtrl group = part.Groups.get(i);

								// If the cached partition has null Groups, every group in the
								// reply partition is dropped. With cached groups {0,1} and reply
								// groups {0,2}, group 2 is removed.
								for (int j = 0; partExist.Groups != null && j < partExist.Groups.size(); j++) {
									GroupStsOrCtrl existingGroup = partExist.Groups.get(j);
									if (group.ID == existingGroup.ID) {
										groupExist = true;
										break;
									}
								}

								if (!groupExist) {
									groupsToRemove.add(group);
								}
							}

							// Removals are deferred until each scan ends, so the lists are not
							// changed while being walked.
							for (GroupStsOrCtrl groupStsOrCtrl : groupsToRemove) {
								part.Groups.remove(groupStsOrCtrl);
							}
						}
					}
				}

				for (PartStsOrCtrl partStsOrCtrl : partsToRemove) {
					response.ECReply.Partitions.remove(partStsOrCtrl);
				}
				setPartitions(response.ECReply.Partitions);
			}
			setSystemStatus(response);
		}
	}

	public void updatePINCodeEnterTime() {
		lastPinCodeEnterTime = new Date();
	}

	public boolean shouldEnterPinCode() {
		// Each time is cut to whole minutes before subtracting. Entered at 10:00:59 and checked at
		// 10:31:00 gives 31, which is over 30, so the PIN is asked for; checked at 10:30:59 gives
		// 30, so it is not.
		return lastPinCodeEnterTime == null || new Date().getTime() / (1000 * 60) - lastPinCodeEnterTime.getTime() / (1000 * 60) > MINUTES_BETWEEN_PIN_CODE_ENTER;
	}

	/**
	 * A null records argument changes nothing and sends no broadcast; an empty one still
	 * broadcasts.
	 */
	public synchronized void addEventLogRecords(ArrayOfTCPLogRecord records, int totalNumOfRecords, boolean toBeginningOfList) {
		if (records != null) {
			if (eventLog == null) {
				eventLog = new ArrayList<TCPLogRecord>();
			}

			for (int i = 0; i < records.size(); i++) {
				TCPLogRecord rec = records.get(i);
				if (toBeginningOfList) {
					// Inserting at index i keeps the page order: [c,d] plus page [a,b] becomes
					// [a,b,c,d].
					eventLog.add(i, rec);
				} else {
					eventLog.add(rec);
				}
			}

			// Only appended pages can end paging. With a total of 250, two pages of 100 leave it
			// true, and the third page makes 300, which sets it to false.
			if (eventLog.size() >= totalNumOfRecords && !toBeginningOfList) {
				hasMoreLogRecordsOnServer = false;
			}

			Intent eventLogUpdatedIntent = new Intent();
			eventLogUpdatedIntent.setAction(EVENT_LOG_BROADCAST);
			context.sendBroadcast(eventLogUpdatedIntent);
		}
	}

	/**
	 * Sends the request only when RGUser is present and reports a high enough API version; the
	 * reply is handled in onRequestDone.
	 */
	public void refreshIPCamerasInfo() {
		if (RGUser.getInstance() != null && RGUser.getInstance().isWUAPIGreaterOrEqualsThen("3.9.0.4")) {
			WURequestClient request = new WURequestClient(RGUser.getInstance().getUserName(), RGUser.getInstance().getPassword(), getElasURL());
			request.GetIPCameras(getPinCode(), this);
		}
	}

	public TCPZone getZone(int zoneID) {
		if (zones != null) {
			for (TCPZone zone : zones) {
				if (zone.ID == zoneID) {
					return zone;
				}
			}
		}

		return null;
	}

	/**
	 * IDs of 1000 and above are looked up as IP cameras, lower IDs as zones. The result is a
	 * TCPCamera, a TCPZone or null, so callers must check its type.
	 */
	public Object getCamera(int cameraID) {
		Object cam = null;

		if (cameraID >= 1000) {
			cam = getIPCamera(cameraID);
		} else {
			cam = getZone(cameraID);
		}

		return cam;
	}

	/**
	 * The CSV lists partition IDs, and bypass is allowed if any listed partition allows it. With
	 * no CSV the summary status decides. Each item goes through Integer.parseInt, so an item such
	 * as " 2" throws NumberFormatException.
	 */
	public boolean shouldAllowDetectorsBypass(String partAssociationCSV) {
		boolean allow = true;

		if (partAssociationCSV != null) {
			String[] partsID = partAssociationCSV.split(",");
			for (String partID : partsID) {
				int id = Integer.parseInt(partID);
				boolean allowForPart = shouldAllowBypassForZoneInPartition(id);
				// For example, with "1,3" where partition 1 is away-armed and partition 3 is
				// disarmed, the loop returns true at 3.
				if (allowForPart) {
					return allow;
				}
			}

			allow = false;
		} else {
			allow = true;
			if (systemStatusCode == SystemStatusCode.ALARM || systemStatusCode == SystemStatusCode.ARMED || systemStatusCode == SystemStatusCode.PARTIAL_ARMED) {
				allow = false;
			}
		}

		return allow;
	}

	/**
	 * Expects partitions to be loaded. An ID not found falls back to the system-wide status; a
	 * known partition allows bypass only when it is neither away- nor partially armed and not in
	 * audible or silent alarm.
	 */
	private boolean shouldAllowBypassForZoneInPartition(int partID) {
		boolean allow = false;

		PartStsOrCtrl partition = null;
		for (PartStsOrCtrl part : partitions) {
			if (part.ID == partID) {
				partition = part;
				break;
			}
		}

		if (partition == null) {
			allow = true;
			if (systemStatusCode == SystemStatusCode.ALARM || systemStatusCode == SystemStatusCode.ARMED || systemStatusCode == SystemStatusCode.PARTIAL_ARMED) {
				allow = false;
			}
		} else {
			if (partition.ArmedState.code != PartArmState.PartArmStateCode.AwayArm && partition.ArmedState.code != PartArmState.PartArmStateCode.PartialArm
					&& partition.AlarmState.code != PartAlarmState.PartAlarmStateCode.AudibleAlarm && partition.AlarmState.code != PartAlarmState.PartAlarmStateCode.SilentAlarm) {
				allow = true;
			}
		}

		return allow;
	}

	public boolean isZoneInPartition(TCPZone zone, int partID) {
		boolean isInPartition = false;

		String partIDString = String.valueOf(partID);

		// Exact item match after splitting, so partition 1 matches "1,2" but not "11,2". The
		// zone's CSV must not be null.
		isInPartition = Arrays.asList(zone.PartAssociationCSV.split(",")).contains(partIDString);

		return isInPartition;
	}

	/**
	 * A null camera belongs to no partition, while a camera with no CSV counts as belonging to
	 * every partition.
	 */
	public boolean isCameraInPartition(TCPCamera cam, int partID) {
		boolean isInPartition = true;

		if (cam == null) {
			isInPartition = false;
		} else if (cam.PartAssociationCSV != null) {
			String partIDString = String.valueOf(partID);

			if (Arrays.asList(cam.PartAssociationCSV.split(",")).contains(partIDString)) {
				isInPartition = true;
			} else {
				isInPartition = false;
			}
		}

		return isInPartition;
	}

	/**
	 * A partId of -1 means every partition. A zone is returned when its status is On and its type
	 * is in use.
	 */
	public ArrayList<TCPZone> getAllOpenZonesForPartition(int partId) {
		ArrayList<TCPZone> openZones = new ArrayList<TCPZone>();

		if (zones != null && zones.size() != 0) {
			for (TCPZone zone : zones) {
				if (zone.Status.code == TZStatus.TZStatusCode.On) {
					if (zone.ZoneType.code != TZoneType.TZoneTypeCode.NotUsed && (partId == -1 || isZoneInPartition(zone, partId))) {
						openZones.add(zone);
					}
				}
			}
		}

		return openZones;
	}

	/**
	 * With partitions loaded, all of them must be ready. Without partitions the summary code
	 * decides, and any code except NOT_READY counts as ready.
	 */
	public boolean isSystemReady() {
		boolean isReady = true;

		if (partitions != null && partitions.size() > 0) {
			for (PartStsOrCtrl part : partitions) {
				if (!isPartitionReady(part)) {
					isReady = false;
					break;
				}
			}
		} else {
			isReady = systemStatusCode != SystemStatusCode.NOT_READY;
		}

		return isReady;
	}

	/**
	 * A partition is not ready only when it reports NotReady and is disarmed; an armed partition
	 * counts as ready.
	 */
	public boolean isPartitionReady(PartStsOrCtrl part) {
		boolean isReady = true;

		if (part == null) {
			isReady = true;
		} else if (part.ReadyState.code == PartReadyState.PartReadyStateCode.NotReady && part.ArmedState.code == PartArmState.PartArmStateCode.Disarm) {
			isReady = false;
		}

		return isReady;
	}

	public boolean isGroupReady(GroupStsOrCtrl group) {
		boolean isReady = true;

		if (group == null) {
			isReady = true;
		} else if (group.State.code == GroupState.GroupStateCode.NotReady) {
			isReady = false;
		}

		return isReady;
	}

	public String getPartitionName(int partID) {
		String name = null;

		if (devCollection != null) {
			// Stops at the first collection that yields a matching Num; returns null when nothing
			// matches or devCollection is not loaded.
			for (TCPDevCol device : devCollection) {
				// device type 21 holds the partitions
				if (device.DevType == 21) {
					for (int i = 0; i < device.DevList.size(); i++) {
						TCPDevice dev = device.DevList.get(i);
						if (dev.Num == partID) {
							name = dev.Desc;
							break;
						}
					}
				}

				if (name != null) {
					break;
				}
			}
		}

		return name;
	}

	/**
	 * Group IDs 0 to 3 map to letters; any other ID gives null.
	 */
	public String getGroupName(int groupID) {
		String name = null;

		if (groupID == 0) {
			name = "A";
		} else if (groupID == 1) {
			name = "B";
		} else if (groupID == 2) {
			name = "C";
		} else if (groupID == 3) {
			name = "D";
		}

		return name;
	}

	public PartStsOrCtrl getPartition(int partID) {
		if (partitions != null) {
			for (PartStsOrCtrl part : partitions) {
				if (part.ID == partID) {
					return part;
				}
			}
		}

		return null;
	}

	/**
	 * Returns a new list holding the same group objects, empty when the partition is unknown or
	 * has no groups.
	 */
	public ArrayList<GroupStsOrCtrl> getGroupsForPartition(int partId) {
		ArrayList<GroupStsOrCtrl> groups = new ArrayList<GroupStsOrCtrl>();

		if (partitions != null) {
			for (PartStsOrCtrl part : partitions) {
				if (part.ID == partId && part.Groups != null) {
					for (int i = 0; i < part.Groups.size(); i++) {
						GroupStsOrCtrl group = part.Groups.get(i);
						groups.add(group);
					}

					break;
				}
			}
		}

		return groups;
	}

	/**
	 * Merges groups from all partitions by ID into new objects with a combined state, sorted by
	 * ascending ID. It returns null with no partitions, but an empty list when partitions exist
	 * without groups.
	 */
	public ArrayList<GroupStsOrCtrl> getGlobalGroups() {

		if (partitions == null || partitions.size() == 0) {
			return null;
		}

		ArrayList<GroupStsOrCtrl> globalGroups = new ArrayList<GroupStsOrCtrl>();
		for (PartStsOrCtrl part : partitions) {
			if (part.Groups != null) {
				for (int i = 0; i < part.Groups.size(); i++) {
					GroupStsOrCtrl group = part.Groups.get(i);

					boolean exist = false;
					for (GroupStsOrCtrl groupStsOrCtrl : globalGroups) {
						if (group.ID == groupStsOrCtrl.ID) {
							exist = true;
							break;
						}
					}

					if (!exist) {
						GroupStsOrCtrl newGlobalGroup = new GroupStsOrCtrl();
						newGlobalGroup.ID = group.ID;
						newGlobalGroup.State = new GroupState();
						// Arm takes precedence, then Ready, else NotReady.
						if (isGlobalGroupStateArmed(group.ID)) {
							newGlobalGroup.State.code = GroupState.GroupStateCode.Arm;
						} else if (isGlobalGroupStateReady(group.ID)) {
							newGlobalGroup.State.code = GroupState.GroupStateCode.Ready;
						} else {
							newGlobalGroup.State.code = GroupState.GroupStateCode.NotReady;
						}
						globalGroups.add(newGlobalGroup);
					}
				}
			}
		}

		Collections.sort(globalGroups, new Comparator<GroupStsOrCtrl>() {
			@Override
			public int compare(GroupStsOrCtrl lhs, GroupStsOrCtrl rhs) {
				return lhs.ID > rhs.ID ? 1 : (lhs.ID < rhs.ID ? -1 : 0);
			}
		});

		return globalGroups;
	}

	/**
	 * Ready when any copy of the group is Ready inside a partition that is not away-armed.
	 */
	private boolean isGlobalGroupStateReady(int groupId) {
		for (PartStsOrCtrl part : partitions) {
			if (part.Groups != null) {
				for (int i = 0; i < part.Groups.size(); i++) {
					GroupStsOrCtrl group = part.Groups.get(i);

					if (groupId == group.ID && group.State.code == GroupState.GroupStateCode.Ready && part.ArmedState.code != PartArmState.PartArmStateCode.AwayArm) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Copies in away-armed partitions are skipped, so a group found only there counts as armed.
	 * For example, with group 0 away-armed in partition 1 and Ready in disarmed partition 2, this
	 * gives false and the ready check then gives Ready.
	 */
	private boolean isGlobalGroupStateArmed(int groupId) {
		for (PartStsOrCtrl part : partitions) {
			if (part.ArmedState.code != PartArmState.PartArmStateCode.AwayArm) {
				if (part.Groups != null) {
					for (int i = 0; i < part.Groups.size(); i++) {
						GroupStsOrCtrl group = part.Groups.get(i);

						if (groupId == group.ID && group.State.code != GroupState.GroupStateCode.Arm) {
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * True as soon as one partition has at least one group.
	 */
	public boolean isSystemSupportGroups() {

		boolean hasGroups = false;

		if (partitions != null && partitions.size() > 0) {
			for (PartStsOrCtrl part : partitions) {
				if (part.Groups != null && part.Groups.size() > 0) {
					hasGroups = true;
					break;
				}
			}
		}

		return hasGroups;
	}

	/**
	 * Reuses a running manager; stopAutoStatusRefresh drops it, so the next start creates a new
	 * one.
	 */
	public void startAutoStatusRefresh() {
		if (refreshManager == null) {
			refreshManager = new SystemRefreshManager();
		}

		refreshManager.startAutoStatusRefresh();
	}

	public void stopAutoStatusRefresh() {
		if (refreshManager != null) {
			refreshManager.stopAutoStatusRefresh();
			refreshManager = null;
		}
	}

	/******************** Getters and Setters ***********************/

	public TCPCamera getIPCamera(int cameraID) {

		if (cameras != null) {
			for (TCPCamera camera : cameras) {
				if (camera.ID == cameraID) {
					return camera;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first record with priority ALARM_EVENT_PRIORITY in list order, so the one
	 * nearest the front of the log wins.
	 */
	public TCPLogRecord getLastAlarmEvent() {
		if (eventLog != null) {
			for (TCPLogRecord logRecord : eventLog) {
				if (logRecord.Priority == ALARM_EVENT_PRIORITY) {
					return logRecord;
				}
			}
		}

		return null;
	}

	/**
	 * Stops refresh first and deletes only the stored PIN. The service URL and police number stay
	 * stored, and only their cached copies are cleared, so the getters read them again. Alert
	 * images, allowed options and the context are kept.
	 */
	public void logout() {
		stopAutoStatusRefresh();
		DataStorageManager.deleteFromSharedPreferences(context, KEY_PIN_CODE);
		pinCode = null;
		elasURL = null;

		systemStatus = null;
		policeNumer = null;
		devices = null;
		zones = null;
		devCollection = null;
		userAlerts = null;
		users = null;
		partitions = null;
		eventLog = null;
		cameras = null;
		lastPinCodeEnterTime = null;
		hasMoreLogRecordsOnServer = true;
		systemStatusCode = SystemStatusCode.UNKNOWN;

		sysReadyListener = null;
	}

	/**
	 * A null stored value stays null and is read again on the next call.
	 */
	public String getPinCode() {

		if (pinCode != null) {
			return pinCode;
		}
		pinCode = DataStorageManager.getFromSharedPreferences(context, KEY_PIN_CODE);
		return pinCode;
	}

	/**
	 * The cache changes only when saving succeeds.
	 */
	public void setPinCode(String pinCode) {
		if (DataStorageManager.saveToSharedPreferences(context, KEY_PIN_CODE, pinCode)) {
			this.pinCode = pinCode;
		}
	}

	public ExtendedCPStatus getSystemStatus() {
		return systemStatus;
	}

	/**
	 * A null status is ignored. The code is recomputed before broadcasting so receivers read the
	 * new value. The alarm broadcast is sent on every status set while the code is ALARM, not just
	 * when the alarm begins.
	 */
	public void setSystemStatus(ExtendedCPStatus systemStatus) {
		if (systemStatus != null) {
			this.systemStatus = systemStatus;
			assignSystemStatusCode();

			Intent statusChangedIntent = new Intent();
			statusChangedIntent.setAction(SYSTEM_STATUS_CHANGED_BROADCAST);
			context.sendBroadcast(statusChangedIntent);

			if (systemStatusCode == SystemStatusCode.ALARM) {
				Intent alarmActivated = new Intent();
				alarmActivated.setAction(ALARM_ACTIVATED_BROADCAST);
				context.sendBroadcast(alarmActivated);
			}
		}
	}

	public ArrayList<THADevice> getDevices() {
		return devices;
	}

	public void setDevices(ArrayList<THADevice> devices) {
		this.devices = devices;
	}

	public ArrayList<TCPZone> getZones() {
		return zones;
	}

	public void setZones(ArrayList<TCPZone> zones) {
		this.zones = zones;
	}

	public ArrayList<Alert> getUserAlerts() {
		return userAlerts;
	}

	public void setUserAlerts(ArrayList<Alert> userAlerts) {
		this.userAlerts = userAlerts;
	}

	public ArrayList<PartStsOrCtrl> getPartitions() {
		return partitions;
	}

	public void setPartitions(ArrayList<PartStsOrCtrl> partitions) {
		this.partitions = partitions;
	}

	public ArrayList<TCPCamera> getCameras() {
		return cameras;
	}

	public void setCameras(ArrayList<TCPCamera> cameras) {
		this.cameras = cameras;
	}

	public Date getLastPinCodeEnterTime() {
		return lastPinCodeEnterTime;
	}

	public boolean isHasMoreLogRecordsOnServer() {
		return hasMoreLogRecordsOnServer;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isElasUrlDefault() {
		if (getElasURL().equals(defaultElasUrl)) {
			return true;
		}

		return false;
	}

	/**
	 * Order of resolution is the cached value, then the stored value, then the default. An empty
	 * string counts as unset, and the default is cached once used.
	 */
	public String getElasURL() {
		if (elasURL != null && !elasURL.equals("")) {
			return elasURL;
		}

		elasURL = DataStorageManager.getFromSharedPreferences(context, KEY_SERVICE_URL);
		if (elasURL != null && !elasURL.equals("")) {
			return elasURL;
		}

		elasURL = defaultElasUrl;
		return elasURL;
	}

	/**
	 * Unlike the PIN, the cache is updated even when saving fails.
	 */
	public void setElasURL(String elasURL) {

		if (!DataStorageManager.saveToSharedPreferences(context, KEY_SERVICE_URL, elasURL)) {
			Log.d(TAG, "Error while setting elas url");
		}

		this.elasURL = elasURL;
	}

	public SystemStatusCode getSystemStatusCode() {
		return systemStatusCode;
	}

	/**
	 * Without partitions, systemStatus and its ECReply must be non-null; the panel-wide flags and
	 * SysStat decide. A SysStat code not listed in the switch leaves UNKNOWN.
	 */
	public void assignSystemStatusCode() {

		systemStatusCode = SystemStatusCode.UNKNOWN;

		if (partitions == null || partitions.size() == 0) {
			if (systemStatus.ECReply.AlmPend && systemStatus.ECReply.BellStat > 0) {
				systemStatusCode = SystemStatusCode.ALARM;
			} else {
				switch (systemStatus.ECReply.SysStat.code) {
				case FullArm:
				case PrmFullArm:
				case SysPStatFP1P2:
					systemStatusCode = SystemStatusCode.ARMED;
					break;

				case Disarmed:
				case SysPStatDis:
				case SysPStatDis2:
					systemStatusCode = SystemStatusCode.DISARMED;
					break;

				case PartArm:
				case PrmArm:
				case PrmPartArm:
				case SysPStatPFul:
				case SysPStatP1:
				case SysPStatFP1:
				case SysPStatP2:
				case SysPStatFP2:
				case SysPStatP1P2:
					systemStatusCode = SystemStatusCode.PARTIAL_ARMED;
					break;
				}

				// A disarmed panel that is not ready is reported as NOT_READY instead.
				if (systemStatusCode == SystemStatusCode.DISARMED && !systemStatus.ECReply.SystemReady) {
					systemStatusCode = SystemStatusCode.NOT_READY;
				}
			}
		} else {
			// With partitions, the first partition in alarm returns ALARM at once. Each other
			// partition falls into one bucket only, so readiness is checked only for partitions
			// that are not away- or partially armed.
			boolean isReady = true;
			int isArmed = 0;
			int isPartArmed = 0;
			int isDisarmed = 0;

			for (PartStsOrCtrl part : partitions) {
				if (part.AlarmState.code == PartAlarmState.PartAlarmStateCode.AudibleAlarm || part.AlarmState.code == PartAlarmState.PartAlarmStateCode.SilentAlarm) {
					systemStatusCode = SystemStatusCode.ALARM;
					return;
				}
				if (part.ArmedState.code == PartArmState.PartArmStateCode.AwayArm) {
					isArmed++;
				} else if (part.ArmedState.code == PartArmState.PartArmStateCode.PartialArm) {
					isPartArmed++;
				} else if (part.ReadyState.code == PartReadyState.PartReadyStateCode.NotReady) {
					isReady = false;
				} else if (part.ArmedState.code == PartArmState.PartArmStateCode.Disarm) {
					isDisarmed++;
				}
			}

			// Precedence order: for example, away, disarmed and disarmed gives PARTIAL_ARMED;
			// disarmed-not-ready plus disarmed-ready gives NOT_READY.
			if (isArmed == partitions.size()) {
				systemStatusCode = SystemStatusCode.ARMED;
			} else if (isArmed > 0 || isPartArmed > 0) {
				systemStatusCode = SystemStatusCode.PARTIAL_ARMED;
			} else if (!isReady) {
				systemStatusCode = SystemStatusCode.NOT_READY;
			} else if (isDisarmed == partitions.size()) {
				systemStatusCode = SystemStatusCode.DISARMED;
			} else {
				systemStatusCode = SystemStatusCode.UNKNOWN;
			}
		}
	}

	public ArrayList<TCPDevCol> getDevCollection() {
		return devCollection;
	}

	public void setDevCollection(ArrayList<TCPDevCol> devCollection) {
		this.devCollection = devCollection;
	}

	public ArrayList<TCPUser> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<TCPUser> users) {
		this.users = users;
	}

	public ArrayList<TCPLogRecord> getEventLog() {
		return eventLog;
	}

	public void setEventLog(ArrayList<TCPLogRecord> eventLog) {
		this.eventLog = eventLog;
	}

	/**
	 * A stored empty value counts as unset and falls back to the default, which is then cached.
	 */
	public String getPoliceNumer() {

		if (policeNumer != null) {
			return policeNumer;
		}

		policeNumer = DataStorageManager.getFromSharedPreferences(context, KEY_POLICE_NUMBER);

		if (policeNumer == null || policeNumer.equals("")) {
			policeNumer = defaultPoliceNumber;
		}
		return policeNumer;
	}

	/**
	 * The cache changes only when saving succeeds.
	 */
	public void setPoliceNumer(String policeNumer) {
		if (DataStorageManager.saveToSharedPreferences(context, KEY_POLICE_NUMBER, policeNumer)) {
			this.policeNumer = policeNumer;
		}
	}

	/**
	 * Builds a new table keyed by the integer left after removing the user name from each stored
	 * key. For a user name abc, the key abc12 becomes 12; keys that do not parse are skipped.
	 */
	public Hashtable<Integer, Uri> getAlertImeges() {
		if (alertImeges == null) {
			alertImeges = DataStorageManager.getUserImages(context);
		}
		Hashtable<Integer, Uri> alertImgAns = new Hashtable<Integer, Uri>();
		for (String key : alertImeges.keySet()) {
			Uri value = alertImeges.get(key);
			key = key.replace(RGUser.getInstance().getUserName(), "");
			Integer intKey = null;
			try {
				intKey = Integer.parseInt(key);
			} catch (NumberFormatException e) {

			}

			if (intKey != null && value != null) {
				alertImgAns.put(intKey, value);
			}

		}

		return alertImgAns;

	}

	/**
	 * The key is the user name followed by the alert key, and the whole map is saved after each
	 * change. alertImeges must already be loaded by getAlertImeges.
	 */
	public void addAlertImage(Integer key, Uri uri) {
		if (key != null && uri != null) {
			String stringKey = RGUser.getInstance().getUserName() + key.toString();
			alertImeges.put(stringKey, uri);
			DataStorageManager.saveUserImagesState(context, alertImeges);
		}

	}

	public void removeAlertImage(Integer key) {
		// images are stored under the user name followed by the alert key
		String stringKey = RGUser.getInstance().getUserName() + key.toString();
		// The file behind the URI is deleted before the entry is removed and the map saved;
		// nothing happens when no entry exists.
		Uri uri = alertImeges.get(stringKey);
		if (uri != null) {
			GeneralMethods.deleteFileFromUri(uri);
			alertImeges.remove(stringKey);
			DataStorageManager.saveUserImagesState(context, alertImeges);
		}

	}

	/**
	 * Ignored when no refresh manager is running.
	 */
	public void setShouldGetStatusFromPanel(boolean shouldGetStatusFromPanel) {
		if (refreshManager != null) {
			refreshManager.setShouldGetStatusFromPanel(shouldGetStatusFromPanel);
		}
	}

	/**
	 * Null until the allowed-options reply arrives; logout does not clear it.
	 */
	public TELAllowedOptions getAllowedOptions() {
		return allowedOptions;
	}

	// Enums
	public enum SystemStatusCode {
		/**
		 * Summary states set by assignSystemStatusCode; logout resets to UNKNOWN.
		 */
		ARMED, DISARMED, PARTIAL_ARMED, NOT_READY, ALARM, UNKNOWN;
	}
}
