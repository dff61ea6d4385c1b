// Stand-in for the alarm service (which commands real panels and can't be had here): the panels'
// state and users, and the answer to each SOAP operation the app's WURequestClient sends.
package standin.service;

import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The state is DOM in the shape of the wire types: each Panel element of the data file holds
 * Rep/ECReply (ExtendedCPStatus), Records (TCPLogRecord), alerts (Alert), AllowedOptions
 * (TELAllowedOptions), details (TCustomerDetails with Cameras) and VideoEvents (VideoEvent), so a
 * reply copies the state. Callers synchronize on the instance.
 */
final class Panels {
	static final String NAMESPACE = "http://eltanix.com/wurequest/";

	static final String NO_ERROR = "ASNoError";
	static final String AUTH_REJECTED = "ASAuthRejected";
	static final String PIN_REJECTED = "ASPinCodeRejected";
	static final String REQUEST_REJECTED = "ASRequestRejected";

	/** The operations that take a PinCode; the others skip the PIN check. */
	private static final Set<String> PIN_OPERATIONS = new HashSet<String>(Arrays.asList("GetCPState", "GetDBCPState",
			"GetCPEventLogExWithPaging", "GetCustomerDetailsEx", "GetIPCameras", "CPArm", "CPPartArm", "CPSetHADeviceStatus",
			"GetVideoEvent", "GetVideoEventImage", "CPTakePIRCamImage"));
	private static final Set<String> OTHER_OPERATIONS = new HashSet<String>(Arrays.asList("GetAlerts", "__GetELAllowedOptions"));

	/** The file's state as loaded, kept to restore readiness on disarm. */
	private final Element initial;
	private final Element state;
	final Map<String, String> registrationIds = new HashMap<String, String>();
	private int pirShots;

	Panels(byte[] data) throws Exception {
		initial = Xml.parse(data).getDocumentElement();
		state = Xml.parse(data).getDocumentElement();
	}

	Element panel(String user) {
		return panel(state, user);
	}

	private static Element panel(Element root, String user) {
		for (Element p : Xml.children(root, "Panel")) {
			if (p.getAttribute("UserName").equals(user)) {
				return p;
			}
		}
		return null;
	}

	List<Element> allPanels() {
		return Xml.children(state, "Panel");
	}

	static boolean isOperation(String op) {
		return PIN_OPERATIONS.contains(op) || OTHER_OPERATIONS.contains(op);
	}

	/**
	 * The reply element (OpResponse) for a request element (Op) of a known operation.
	 */
	Element answer(Element request, Document out) {
		String op = Xml.name(request);
		Element resp = out.createElement(op + "Response");
		resp.setAttribute("xmlns", NAMESPACE);

		Element panel = panel(Xml.text(request, "UserName"));
		String code = NO_ERROR;
		if (panel == null || !panel.getAttribute("Password").equals(Xml.text(request, "Password"))) {
			code = AUTH_REJECTED;
		} else if (PIN_OPERATIONS.contains(op) && !panel.getAttribute("PinCode").equals(Xml.text(request, "PinCode"))) {
			code = PIN_REJECTED;
		}
		Element result = null;
		if (!op.equals("__GetELAllowedOptions")) {
			result = Xml.add(resp, op + "Result", code);
		}
		if (code.equals(NO_ERROR)) {
			code = apply(op, request, panel, resp);
			if (result != null) {
				result.setTextContent(code);
			}
		}
		ServiceStandIn.log(op + " " + Xml.text(request, "UserName") + " -> " + code);
		return resp;
	}

	/**
	 * Runs an authorized operation, adding its reply fields to resp; returns the result code.
	 */
	private String apply(String op, Element req, Element panel, Element resp) {
		Element ecReply = Xml.path(panel, "Rep/ECReply");
		switch (op) {
		case "GetCPState":
		case "GetDBCPState":
			break;
		case "GetCPEventLogExWithPaging":
			eventLog(req, panel, resp);
			return NO_ERROR;
		case "GetAlerts":
			Xml.copy(resp, "alerts", Xml.child(panel, "alerts"));
			return NO_ERROR;
		case "__GetELAllowedOptions":
			Xml.copy(resp, "__GetELAllowedOptionsResult", Xml.child(panel, "AllowedOptions"));
			return NO_ERROR;
		case "GetCustomerDetailsEx":
			String regId = Xml.text(req, "RegistrationID");
			registrationIds.put(panel.getAttribute("UserName"), regId);
			ServiceStandIn.logAlways("GetCustomerDetailsEx: user " + panel.getAttribute("UserName") + " sent RegistrationID " + regId);
			Xml.copy(resp, "details", Xml.child(panel, "details"));
			return NO_ERROR;
		case "GetIPCameras":
			Xml.copy(resp, "Cameras", Xml.path(panel, "details/Cameras"));
			return NO_ERROR;
		case "CPArm":
			if (!arm(ecReply, panel, Xml.text(req, "SysStatus"))) {
				return REQUEST_REJECTED;
			}
			break;
		case "CPPartArm":
			if (!partArm(ecReply, panel, Xml.child(req, "Partitions"))) {
				return REQUEST_REJECTED;
			}
			break;
		case "CPSetHADeviceStatus":
			if (!setDevices(ecReply, Xml.child(req, "HADevices"))) {
				return REQUEST_REJECTED;
			}
			break;
		case "GetVideoEvent": {
			Element event = videoEvent(panel, Xml.text(req, "ViUID"));
			if (event == null) {
				return REQUEST_REJECTED;
			}
			Xml.copy(resp, "Event", event);
			return NO_ERROR;
		}
		case "GetVideoEventImage": {
			Element event = videoEvent(panel, Xml.text(req, "ViUID"));
			int index = Xml.intText(req, "ImageIndex", -1);
			int count = event == null ? 0 : Xml.intText(event, "NumOfImages", 0);
			if (index < 0 || index >= count) {
				return REQUEST_REJECTED;
			}
			byte[] jpeg = Pictures.jpeg("Event image " + (index + 1) + " of " + count, index + 1);
			Xml.add(resp, "Image", Base64.getEncoder().encodeToString(jpeg));
			return NO_ERROR;
		}
		case "CPTakePIRCamImage": {
			Element zone = null;
			for (Element z : Xml.children(Xml.child(ecReply, "Zones"), "TCPZone")) {
				if (Xml.text(z, "ID").equals(Xml.text(req, "ZoneID")) && "PIRCamera".equals(Xml.text(z, "ZoneType"))) {
					zone = z;
				}
			}
			if (zone == null) {
				return REQUEST_REJECTED;
			}
			int shot = ++pirShots;
			Xml.add(resp, "Image", Base64.getEncoder().encodeToString(Pictures.jpeg(Xml.text(zone, "Name") + " shot", shot)));
			return NO_ERROR;
		}
		default:
			return REQUEST_REJECTED;
		}
		Xml.copy(resp, "Rep", Xml.child(panel, "Rep"));
		return NO_ERROR;
	}

	/**
	 * Newest first as in the file; NewerThan filters, Offset and Count page; totalCount counts the
	 * filtered records.
	 */
	private void eventLog(Element req, Element panel, Element resp) {
		Date newerThan = Xml.date(Xml.text(req, "NewerThan"));
		int offset = Math.max(0, Xml.intText(req, "Offset", 0));
		int count = Xml.intText(req, "Count", Integer.MAX_VALUE);
		Element records = Xml.add(resp, "Records", null);
		int total = 0;
		for (Element record : Xml.children(Xml.child(panel, "Records"), "TCPLogRecord")) {
			Date time = Xml.date(Xml.text(record, "LogTime"));
			if (newerThan == null || (time != null && time.after(newerThan))) {
				if (total >= offset && total < offset + (long) count) {
					records.appendChild(resp.getOwnerDocument().importNode(record, true));
				}
				total++;
			}
		}
		Xml.add(resp, "totalCount", total);
	}

	private static Element videoEvent(Element panel, String viUID) {
		for (Element e : Xml.children(Xml.child(panel, "VideoEvents"), "VideoEvent")) {
			if (Xml.text(e, "ViUID").equals(viUID)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The whole panel: SysStat as asked; with partitions each is set to match it.
	 */
	private boolean arm(Element ecReply, Element panel, String sysStatus) {
		String partArm;
		if ("Disarmed".equals(sysStatus)) {
			partArm = "Disarm";
		} else if ("FullArm".equals(sysStatus)) {
			partArm = "AwayArm";
		} else if ("PartArm".equals(sysStatus)) {
			partArm = "PartialArm";
		} else {
			return false;
		}
		for (Element part : Xml.children(Xml.child(ecReply, "Partitions"), "PartStsOrCtrl")) {
			setPartitionArm(panel, part, partArm);
		}
		Xml.set(ecReply, "SysStat", sysStatus);
		if (partArm.equals("Disarm")) {
			Xml.set(ecReply, "AlmPend", false);
			Xml.set(ecReply, "BellStat", 0);
		}
		return true;
	}

	/**
	 * Per partition ID: ArmedState NotSet leaves the partition's arm state and applies its Groups'
	 * states; Disarm, PartialArm and AwayArm set it. SysStat follows the partitions.
	 */
	private boolean partArm(Element ecReply, Element panel, Element requested) {
		Element partitions = Xml.child(ecReply, "Partitions");
		List<Element> asked = Xml.children(requested, "PartStsOrCtrl");
		for (Element want : asked) {
			if (partition(partitions, Xml.text(want, "ID")) == null) {
				return false;
			}
		}
		for (Element want : asked) {
			Element part = partition(partitions, Xml.text(want, "ID"));
			String armed = Xml.text(want, "ArmedState");
			if (armed != null && !armed.equals("NotSet")) {
				setPartitionArm(panel, part, armed);
			} else {
				for (Element wantGroup : Xml.children(Xml.child(want, "Groups"), "GroupStsOrCtrl")) {
					Element group = group(part, Xml.text(wantGroup, "ID"));
					String groupState = Xml.text(wantGroup, "State");
					if (group == null || groupState == null || groupState.equals("NotSet")) {
						continue;
					}
					if (groupState.equals("Arm")) {
						Xml.set(group, "State", "Arm");
					} else {
						Xml.set(group, "State", initialGroupState(panel, part, group));
					}
				}
				boolean anyArmed = false;
				for (Element group : Xml.children(Xml.child(part, "Groups"), "GroupStsOrCtrl")) {
					anyArmed |= "Arm".equals(Xml.text(group, "State"));
				}
				String current = Xml.text(part, "ArmedState");
				if (anyArmed && "Disarm".equals(current)) {
					Xml.set(part, "ArmedState", "PartialArm");
				} else if (!anyArmed && "PartialArm".equals(current)) {
					setPartitionArm(panel, part, "Disarm");
				}
			}
		}
		int away = 0;
		int armed = 0;
		boolean alarm = false;
		List<Element> all = Xml.children(partitions, "PartStsOrCtrl");
		for (Element part : all) {
			String a = Xml.text(part, "ArmedState");
			away += "AwayArm".equals(a) ? 1 : 0;
			armed += "AwayArm".equals(a) || "PartialArm".equals(a) ? 1 : 0;
			alarm |= !"NoAlarm".equals(Xml.text(part, "AlarmState"));
		}
		if (!all.isEmpty()) {
			Xml.set(ecReply, "SysStat", away == all.size() ? "FullArm" : armed > 0 ? "PartArm" : "Disarmed");
		}
		if (!all.isEmpty() && !alarm) {
			Xml.set(ecReply, "AlmPend", false);
			Xml.set(ecReply, "BellStat", 0);
		}
		return true;
	}

	/**
	 * Disarm clears the alarm and the group arms and restores the readiness of the data file.
	 */
	private void setPartitionArm(Element panel, Element part, String armed) {
		Xml.set(part, "ArmedState", armed);
		if (armed.equals("Disarm")) {
			Xml.set(part, "AlarmState", "NoAlarm");
			Element initialPart = partition(Xml.path(panel(initial, panel.getAttribute("UserName")), "Rep/ECReply/Partitions"), Xml.text(part, "ID"));
			String ready = initialPart == null ? null : Xml.text(initialPart, "ReadyState");
			Xml.set(part, "ReadyState", ready != null ? ready : "AwayReady");
			for (Element group : Xml.children(Xml.child(part, "Groups"), "GroupStsOrCtrl")) {
				Xml.set(group, "State", initialGroupState(panel, part, group));
			}
		}
	}

	private String initialGroupState(Element panel, Element part, Element group) {
		Element initialPart = partition(Xml.path(panel(initial, panel.getAttribute("UserName")), "Rep/ECReply/Partitions"), Xml.text(part, "ID"));
		Element initialGroup = initialPart == null ? null : group(initialPart, Xml.text(group, "ID"));
		String state = initialGroup == null ? null : Xml.text(initialGroup, "State");
		return "NotReady".equals(state) ? "NotReady" : "Ready";
	}

	private static Element partition(Element partitions, String id) {
		for (Element part : Xml.children(partitions, "PartStsOrCtrl")) {
			if (Xml.text(part, "ID").equals(id)) {
				return part;
			}
		}
		return null;
	}

	private static Element group(Element part, String id) {
		for (Element group : Xml.children(Xml.child(part, "Groups"), "GroupStsOrCtrl")) {
			if (Xml.text(group, "ID").equals(id)) {
				return group;
			}
		}
		return null;
	}

	/**
	 * Sets LastCmd of each device by ID; an unknown ID rejects the whole request.
	 */
	private boolean setDevices(Element ecReply, Element requested) {
		Element devices = Xml.child(ecReply, "HADevices");
		List<Element> asked = Xml.children(requested, "THADevice");
		for (Element want : asked) {
			if (device(devices, Xml.text(want, "ID")) == null || Xml.text(want, "LastCmd") == null) {
				return false;
			}
		}
		for (Element want : asked) {
			Xml.set(device(devices, Xml.text(want, "ID")), "LastCmd", Xml.text(want, "LastCmd"));
		}
		return true;
	}

	private static Element device(Element devices, String id) {
		for (Element d : Xml.children(devices, "THADevice")) {
			if (Xml.text(d, "ID").equals(id)) {
				return d;
			}
		}
		return null;
	}
}
