// Stand-in for the alarm service (which commands real panels and can't be had here): a plain JDK
// HTTP server on loopback that answers the app's SOAP requests from the panel state in a data file
// (stubs/service/panels.xml) and serves the IP cameras' snapshots and MJPEG streams.
package standin.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Run by hand: ServiceStandIn [dataFile] [port] (stubs/service/panels.xml, 8080); it prints the
 * service URL for the app's Settings and serves until killed. Tests use start, url, reset, edit, value
 * and registrationId.
 * Camera URLs in the data file start with ${base}, replaced by this server's http://127.0.0.1:PORT;
 * /cam/ID/snapshot.jpg and /cam/ID/live.mjpg serve the camera whose URL it is (Basic auth with the
 * camera's user name and password), /offline/... answers 503.
 */
public class ServiceStandIn {
	public static final String PATH = "/WURequest.asmx";
	private static final int FRAMES_PER_SECOND = 5;
	private static final long STREAM_LIMIT_MS = 10 * 60 * 1000;

	static volatile boolean verbose;

	private final File dataFile;
	private HttpServer server;
	private ExecutorService executor;
	private Panels panels;

	private ServiceStandIn(File dataFile) {
		this.dataFile = dataFile;
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/service/panels.xml");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		verbose = true;
		ServiceStandIn standIn = start(port, data);
		System.out.println("Service stand-in running. Service URL for the app's Settings: " + standIn.url());
		System.out.println("Users: demo / demo1234 / PIN 1234 (partitions), home / home1234 / PIN 4321 (no partitions, in alarm)");
	}

	/**
	 * Binds 127.0.0.1:port (0 = a free port) and loads a fresh state from dataFile.
	 */
	public static ServiceStandIn start(int port, File dataFile) throws Exception {
		ServiceStandIn standIn = new ServiceStandIn(dataFile);
		standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		standIn.reset();
		standIn.server.createContext("/", standIn::soap);
		standIn.server.createContext("/cam/", standIn::camera);
		standIn.server.createContext("/offline/", exchange -> standIn.send(exchange, 503, "text/plain", "camera unreachable".getBytes()));
		standIn.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "service-stand-in");
			t.setDaemon(true);
			return t;
		});
		standIn.server.setExecutor(standIn.executor);
		standIn.server.start();
		return standIn;
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String url() {
		return base() + PATH;
	}

	/**
	 * Drops all changes: the state is loaded again from the data file.
	 */
	public synchronized void reset() {
		try {
			String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8).replace("${base}", base());
			panels = new Panels(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException("Cannot load " + dataFile, e);
		}
	}

	/**
	 * The RegistrationID last sent with GetCustomerDetailsEx by user (null if none was sent).
	 */
	public synchronized String registrationId(String user) {
		return panels.registrationIds.get(user);
	}

	/**
	 * The text at a slash separated path below the user's Panel element of the state, e.g.
	 * "Rep/ECReply/SysStat" (null if missing).
	 */
	public synchronized String value(String user, String path) {
		return Xml.text(panels.panel(user), path);
	}

	/**
	 * Changes the user's panel state as another client or the panel itself would: change gets the
	 * Panel element (shaped as in the data file).
	 */
	public synchronized void edit(String user, Consumer<Element> change) {
		change.accept(panels.panel(user));
	}

	static void log(String line) {
		if (verbose) {
			logAlways(line);
		}
	}

	static void logAlways(String line) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " service stand-in: " + line);
	}

	/******************** SOAP ********************/

	private void soap(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 200, "text/plain", ("Service stand-in: POST SOAP 1.1 requests to " + url() + "\n").getBytes());
			return;
		}
		String reply;
		int status = 200;
		try {
			Element envelope = Xml.parse(readAll(exchange.getRequestBody())).getDocumentElement();
			Element request = Xml.child(Xml.child(envelope, "Body"), null);
			if (request == null || !Panels.isOperation(Xml.name(request))) {
				throw new IllegalArgumentException("Unknown operation " + (request == null ? "(none)" : Xml.name(request)));
			}
			Document out = Xml.newDocument();
			StringBuilder body = new StringBuilder();
			synchronized (this) {
				Xml.write(body, panels.answer(request, out));
			}
			reply = envelope(body.toString());
		} catch (Exception e) {
			log("fault: " + e);
			status = 500;
			reply = envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + Xml.escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>");
		}
		send(exchange, status, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	/******************** IP cameras ********************/

	private void camera(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Element cam = null;
		synchronized (this) {
			for (Element panel : panels.allPanels()) {
				for (Element c : Xml.children(Xml.path(panel, "details/Cameras"), "TCPCamera")) {
					if ((base() + path).equals(Xml.text(c, "SnapshotURL")) || (base() + path).equals(Xml.text(c, "LiveViewURL"))) {
						cam = c;
					}
				}
			}
		}
		if (cam == null) {
			send(exchange, 404, "text/plain", "no such camera".getBytes());
			return;
		}
		String expected = "Basic " + Base64.getEncoder().encodeToString((Xml.text(cam, "UserName") + ":" + Xml.text(cam, "Password")).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
			send(exchange, 401, "text/plain", "unauthorized".getBytes());
			return;
		}
		String name = Xml.text(cam, "Name");
		if ((base() + path).equals(Xml.text(cam, "SnapshotURL"))) {
			send(exchange, 200, "image/jpeg", Pictures.jpeg(name + " snapshot", (int) (System.currentTimeMillis() / 1000 % 100)));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(200, 0);
		long end = System.currentTimeMillis() + STREAM_LIMIT_MS;
		try (OutputStream out = exchange.getResponseBody()) {
			for (int frame = 1; System.currentTimeMillis() < end; frame++) {
				byte[] jpeg = Pictures.jpeg(name + " live", frame);
				out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(1000 / FRAMES_PER_SECOND);
			}
		} catch (IOException | InterruptedException closed) {
			// The client closed the stream, or the server stops.
		} finally {
			exchange.close();
		}
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}
}
