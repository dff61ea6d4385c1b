/*
 * Sends each operation as a SOAP 1.1 request and maps the reply back into the response classes of
 * this package by reflection, with no generated code per type. A public operation method passes
 * its name, response class and name/value argument pairs to call, which runs send on a new thread.
 * send builds the envelope with write, posts it over HttpURLConnection, parses the reply with DOM
 * and hands the first element of the SOAP body to read. write and read recurse through public
 * fields, enum holders (a public enum field named code) and typed list subclasses, using codeField
 * and itemType to tell them apart. The only instance state is the final user name, password and
 * URL, so calls share nothing mutable; each builds its own connection, parser and date format.
 */
package com.eltanix.wurequest.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Client of the web service: one method per service operation. Each call posts a SOAP 1.1
 * envelope to the service URL on its own thread and ends in exactly one listener call from that
 * thread: onRequestDone with the operation's response object, or onRequestFaild with a message
 * (null when the request timed out).
 */
public class WURequestClient {
	/**
	 * Used twice per request: as the default namespace of the operation element, and as the prefix
	 * of the SOAPAction header, which is this value followed by the operation name.
	 */
	public static final String NAMESPACE = "http://eltanix.com/wurequest/";
	/**
	 * Applied separately to connecting and to each blocking read, so a slow reply can take longer
	 * than this in total; either timeout reaches the listener as a null message.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Every request carries these two as its first two elements, before the operation's own
	 * arguments.
	 */
	private final String userName;
	private final String password;
	private final String url;

	public WURequestClient(String userName, String password, String url) {
		this.userName = userName;
		this.password = password;
		this.url = url;
	}

	/**
	 * The reply arrives as a GetCPStateResponse whose Rep holds the panel status.
	 */
	public void GetCPState(String pinCode, WURequestClientListener listener) {
		call("GetCPState", GetCPStateResponse.class, listener, "PinCode", pinCode);
	}

	/**
	 * The state the service last stored for the panel, without asking the panel.
	 */
	public void GetDBCPState(String pinCode, WURequestClientListener listener) {
		call("GetDBCPState", GetDBCPStateResponse.class, listener, "PinCode", pinCode);
	}

	/**
	 * A null newerThan is left out of the envelope, because write skips null values; offset and
	 * count are ints and are always sent.
	 */
	public void GetCPEventLogExWithPaging(String pinCode, String languageCode, SoapDate newerThan, int offset, int count, WURequestClientListener listener) {
		call("GetCPEventLogExWithPaging", GetCPEventLogExWithPagingResponse.class, listener, "PinCode", pinCode, "LanguageCode", languageCode,
				"NewerThan", newerThan, "Offset", offset, "Count", count);
	}

	/**
	 * Sends only the user name and password.
	 */
	public void GetAlerts(WURequestClientListener listener) {
		call("GetAlerts", GetAlertsResponse.class, listener);
	}

	public void __GetELAllowedOptions(WURequestClientListener listener) {
		call("__GetELAllowedOptions", __GetELAllowedOptionsResponse.class, listener);
	}

	/**
	 * Any null argument is left out of the envelope rather than sent as an empty element.
	 */
	public void GetCustomerDetailsEx(String languageCode, String registrationID, String clientInfo, String pinCode, WURequestClientListener listener) {
		call("GetCustomerDetailsEx", GetCustomerDetailsExResponse.class, listener, "LanguageCode", languageCode, "RegistrationID", registrationID,
				"ClientInfo", clientInfo, "PinCode", pinCode);
	}

	public void GetIPCameras(String pinCode, WURequestClientListener listener) {
		call("GetIPCameras", GetIPCamerasResponse.class, listener, "PinCode", pinCode);
	}

	/**
	 * sysStatus is sent as the name of its code, so FullArm becomes
	 * <SysStatus>FullArm</SysStatus>; a null code gives an empty element.
	 */
	public void CPArm(String pinCode, TSysStatus sysStatus, WURequestClientListener listener) {
		call("CPArm", CPArmResponse.class, listener, "PinCode", pinCode, "SysStatus", sysStatus);
	}

	/**
	 * Each partition becomes a PartStsOrCtrl element holding its non-null public fields, with arm,
	 * alarm and ready states as code names.
	 */
	public void CPPartArm(String pinCode, ArrayOfPartStsOrCtrl partitions, WURequestClientListener listener) {
		call("CPPartArm", CPPartArmResponse.class, listener, "PinCode", pinCode, "Partitions", partitions);
	}

	/**
	 * The devices are written as one THADevice element each inside HADevices.
	 */
	public void CPSetHADeviceStatus(String pinCode, ArrayOfTHADevice devices, WURequestClientListener listener) {
		call("CPSetHADeviceStatus", CPSetHADeviceStatusResponse.class, listener, "PinCode", pinCode, "HADevices", devices);
	}

	public void GetVideoEvent(String pinCode, String viUID, WURequestClientListener listener) {
		call("GetVideoEvent", GetVideoEventResponse.class, listener, "PinCode", pinCode, "ViUID", viUID);
	}

	/**
	 * imageIndex is sent as its decimal text in an ImageIndex element.
	 */
	public void GetVideoEventImage(String pinCode, String viUID, int imageIndex, WURequestClientListener listener) {
		call("GetVideoEventImage", GetVideoEventImageResponse.class, listener, "PinCode", pinCode, "ViUID", viUID, "ImageIndex", imageIndex);
	}

	/**
	 * The panel has the PIR camera of the zone take a picture.
	 */
	public void CPTakePIRCamImage(String pinCode, int zoneID, WURequestClientListener listener) {
		call("CPTakePIRCamImage", CPTakePIRCamImageResponse.class, listener, "PinCode", pinCode, "ZoneID", zoneID);
	}

	/**
	 * params holds name and value pairs, written in order after the user name and password.
	 */
	private void call(final String operation, final Class<?> responseType, final WURequestClientListener listener, final Object... params) {
		// One thread per request, named after the operation; run ends in exactly one listener
		// call, chosen by whether send returns or throws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Object response;
				try {
					response = send(operation, responseType, params);
				} catch (SocketTimeoutException e) {
					// SocketTimeoutException is caught before the general handler because it is a
					// subclass of Exception; reporting null lets the listener tell a timeout from
					// other failures.
					listener.onRequestFaild(null);
					return;
				} catch (Exception e) {
					// Exceptions without a message, such as a NullPointerException, fall back to
					// toString so the listener never gets null here.
					listener.onRequestFaild(e.getMessage() != null ? e.getMessage() : e.toString());
					return;
				}
				// Called outside the try, so an exception thrown by the listener itself is not
				// turned into a second onRequestFaild call.
				listener.onRequestDone(response);
			}
		}, "WURequest-" + operation).start();
	}

	/**
	 * Builds the envelope, posts it, and returns the reply mapped to responseType; it throws for
	 * HTTP errors without a SOAP body, for SOAP faults and for mapping errors.
	 */
	private Object send(String operation, Class<?> responseType, Object[] params) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fixed prefix: XML declaration, SOAP 1.1 envelope namespace and the opening Body tag.
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		// The operation element declares the service namespace as default, so the unprefixed
		// argument elements written below belong to it too.
		body.append('<').append(operation).append(" xmlns=\"").append(NAMESPACE).append("\">");
		write(body, "UserName", userName);
		write(body, "Password", password);
		// params alternates names and values: index 0 is a name, index 1 its value, and so on, in
		// the order the operation method listed them.
		for (int i = 0; i < params.length; i += 2) {
			write(body, (String) params[i], params[i + 1]);
		}
		body.append("</").append(operation).append("></soap:Body></soap:Envelope>");

		// A new connection per request, configured fully before getOutputStream, after which
		// request properties can no longer be set.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAP 1.1 expects the SOAPAction header value in double quotes.
		connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + operation + "\"");
		try {
			OutputStream out = connection.getOutputStream();
			// Encoded as UTF-8 to match both the XML declaration and the Content-Type charset.
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// For status 400 and above getInputStream throws, so the error stream is read instead;
			// SOAP faults come with such a status, and their body must still be parsed. A null
			// error stream gives an empty reply.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] reply = readAll(in);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName return Body or Fault without the soap prefix,
			// which name and firstChild compare against.
			factory.setNamespaceAware(true);
			Element content = null;
			try {
				// An empty or non-XML reply throws SAXException here, leaving content null.
				Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
				Element soapBody = firstChild(envelope, "Body");
				// The first element in Body is the operation's response element, for example
				// GetAlertsResponse, which read maps field by field.
				content = soapBody == null ? null : firstChild(soapBody, null);
			} catch (SAXException notXml) {
				// Ends as a reply without a SOAP body.
			}
			if (content == null) {
				// Reached for non-XML replies and for envelopes without a Body element; the
				// message is like "HTTP 502".
				throw new Exception("HTTP " + status);
			}
			// A fault replaces the response element; its faultstring child is unqualified in SOAP
			// 1.1, so the local name matches directly.
			if ("Fault".equals(name(content))) {
				Element faultString = firstChild(content, "faultstring");
				throw new Exception(faultString != null ? faultString.getTextContent() : "SOAP fault");
			}
			// Any field or enum name in the reply that fails to parse throws here and reaches the
			// listener as a failure.
			return read(content, responseType);
		} finally {
			// Runs on success, on faults and on errors alike.
			connection.disconnect();
		}
	}

	/**
	 * Returns an empty array for a null stream; otherwise reads until read signals the end and
	 * closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
		}
		return bytes.toByteArray();
	}

	/******************** XML mapping of the service types ********************/

	private static SimpleDateFormat dateFormat() {
		// A new instance per use because SimpleDateFormat is not thread-safe and requests run on
		// separate threads; dates are written and read in UTC with a literal Z, and parsing
		// expects exactly that shape.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Enum holders are written as their code's name, lists as one element per item named after
	 * the item type, other types as one element per public field.
	 */
	static void write(StringBuilder xml, String element, Object value) throws Exception {
		// A null value writes nothing, not even an empty element, so unset fields and optional
		// arguments are simply absent from the request.
		if (value == null) {
			return;
		}
		xml.append('<').append(element).append('>');
		// The Date test comes first, then enum holders, lists, scalars and finally plain objects,
		// so a type matching several tests takes the earliest branch.
		Field code = codeField(value.getClass());
		if (value instanceof Date) {
			xml.append(dateFormat().format((Date) value));
		} else if (code != null) {
			Object c = code.get(value);
			// A holder whose code is null gives an empty element, like <SysStatus></SysStatus>.
			xml.append(c == null ? "" : ((Enum<?>) c).name());
		} else if (value instanceof List) {
			Class<?> itemType = itemType(value.getClass());
			// String items are named string; other items take their class's simple name, so an
			// ArrayOfAlert writes one Alert element per item.
			String itemName = itemType == String.class ? "string" : itemType.getSimpleName();
			for (Object item : (List<?>) value) {
				write(xml, itemName, item);
			}
		} else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum) {
			// Ampersands are replaced first so the ampersands of the entities added next are not
			// escaped a second time.
			xml.append(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		} else {
			for (Field field : value.getClass().getFields()) {
				// Static fields are skipped so constants are not sent as elements.
				if (!Modifier.isStatic(field.getModifiers())) {
					write(xml, field.getName(), field.get(value));
				}
			}
		}
		xml.append("</").append(element).append('>');
	}

	/**
	 * Turns a reply element into an instance of type; scalars parse the trimmed text, so an
	 * element holding " 42 " gives 42.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object read(Element element, Class<?> type) throws Exception {
		String text = element.getTextContent().trim();
		if (type == String.class) {
			// Strings keep the untrimmed text so leading and trailing spaces in names and
			// descriptions survive.
			return element.getTextContent();
		} else if (type == int.class || type == Integer.class) {
			return Integer.parseInt(text);
		} else if (type == long.class || type == Long.class) {
			return Long.parseLong(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(text);
		} else if (type == double.class || type == Double.class) {
			return Double.parseDouble(text);
		} else if (Date.class.isAssignableFrom(type)) {
			// Date subclasses such as SoapDate are made with their no-arg constructor and then
			// given the parsed time.
			Date date = (Date) type.newInstance();
			date.setTime(dateFormat().parse(text).getTime());
			return date;
		}
		// Every other type needs a public no-arg constructor; newInstance throws otherwise.
		Object value = type.newInstance();
		Field code = codeField(type);
		if (code != null) {
			// The element text must equal a constant name exactly; an unknown name makes valueOf
			// throw, which fails the whole request.
			code.set(value, Enum.valueOf((Class<Enum>) code.getType(), text));
		} else if (value instanceof List) {
			// List items are read from every child element whatever its name, each as the list's
			// item type.
			Class<?> itemType = itemType(type);
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					((List<Object>) value).add(read((Element) n, itemType));
				}
			}
		} else {
			// Child elements fill the public field of the same name, matched case-sensitively;
			// fields with no element keep their default of null, 0 or false.
			for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					try {
						// getField finds public fields only, including inherited ones.
						Field field = type.getField(name(n));
						field.set(value, read((Element) n, field.getType()));
					} catch (NoSuchFieldException unknown) {
						// Elements the client does not know are skipped.
					}
				}
			}
		}
		return value;
	}

	/**
	 * A type counts as an enum holder when it has a public field named code whose type is an enum,
	 * as TASError and TSysStatus do; other types return null.
	 */
	private static Field codeField(Class<?> type) {
		try {
			Field code = type.getField("code");
			return code.getType().isEnum() ? code : null;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * Needs a class that extends a parameterized list with a concrete type argument, as
	 * ArrayOfAlert extends ArrayList<Alert>; a plain ArrayList has no such superclass and the cast
	 * throws ClassCastException.
	 */
	private static Class<?> itemType(Class<?> listType) {
		return (Class<?>) ((ParameterizedType) listType.getGenericSuperclass()).getActualTypeArguments()[0];
	}

	private static String name(Node node) {
		// The local name drops any namespace prefix; nodes without one, from a parser that is not
		// namespace-aware, fall back to the full node name.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * Skips text and whitespace nodes; a null localName returns the first element child of any
	 * name.
	 */
	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(name(n)))) {
				return (Element) n;
			}
		}
		return null;
	}
}
